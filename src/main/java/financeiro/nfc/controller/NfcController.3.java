package financeiro.nfc.controller;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import financeiro.nfc.dao.NfeServidorDao;
import financeiro.nfc.model.NfeServidorLinha;
import fiscal.nfe.ProdutoList;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;

public class NfcController {

    private final NfeServidorDao nfeServidorDao = new NfeServidorDao();
    private final ObservableList<NfeServidorLinha> notasServidor = FXCollections.observableArrayList();

    @FXML
    private DatePicker dataFiltro1;
    @FXML
    private DatePicker dataFiltro2;
    @FXML
    private TextField txServidorChaveAcessoNFe;
    @FXML
    private javafx.scene.control.ToggleButton jToggleButton1;
    @FXML
    private TableView<NfeServidorLinha> tabelaServidor;

    private Task<List<NfeServidorLinha>> tarefaCarregarNotas;
    private int versaoCarregamentoNotas;

    private void ignorarResponsivoTabela(TableView<?> tabela) {
        // The class is added only once, however often this runs.
        if (tabela != null && !tabela.getStyleClass().contains("alra-rem-ignorar")) {
            tabela.getStyleClass().add("alra-rem-ignorar");
        }
    }

    private void ajustarTabelaServidorAoExibir() {
        // Redraws each time the table is attached to a scene, in addition to the redraw scheduled
        // right away.
        tabelaServidor.sceneProperty().addListener((obs, cenaAntiga, cenaNova) -> {
            if (cenaNova != null) {
                agendarRedesenhoTabelaServidor();
            }
        });
        agendarRedesenhoTabelaServidor();
    }

    private void agendarRedesenhoTabelaServidor() {
        // Two nested runLater calls place the redraw behind work already queued on the FX thread,
        // such as handling the scene just attached. A single call would move the redraw earlier in
        // that queue.
        Platform.runLater(() -> Platform.runLater(this::redesenharTabelaServidor));
    }

    private void redesenharTabelaServidor() {
        // The redraw runs later from the queue, so it checks that the table field is set.
        if (tabelaServidor == null) {
            return;
        }
        tabelaServidor.applyCss();
        tabelaServidor.layout();
        tabelaServidor.refresh();
    }

    @FXML
    private TableView<ProdutoList> tabelaProduto;
    private final ObservableList<ProdutoList> relacaoProduto = FXCollections.observableArrayList();

    private void inicializarTabelaProduto() {
        tabelaProduto.getColumns().clear();
        // setAll replaces any columns declared in FXML with this fixed list, in header order.
        tabelaProduto.getColumns().setAll(
                colunaProdutoItem(),
                colunaProdutoTexto("Código barras", ProdutoList::getEan, 130),
                colunaProdutoTexto("Código Produto", ProdutoList::getCodItem, 130),
                colunaProdutoTexto("Descrição", ProdutoList::getProduto, 260),
                colunaProdutoTexto("Unid Com", ProdutoList::getUniComercial, 80),
                colunaProdutoDecimalAte3("Quantidade", ProdutoList::getQuantidade, 90),
                colunaProdutoDinheiro("Valor Unitário", ProdutoList::getValorComercial, 110),
                colunaProdutoDinheiro("Valor Total", ProdutoList::getValorTotalBruto, 100),
                colunaProdutoTexto("CFOP", ProdutoList::getCFOP, 80),
                colunaProdutoTexto("NCM", ProdutoList::getNCM, 90),
                colunaProdutoTexto("CEST", ProdutoList::getCEST, 90),
                colunaProdutoTexto("CST", ProdutoList::getCstIcms, 80),
                colunaProdutoDinheiro("BC ICMS", ProdutoList::getBcICMS, 90),
                colunaProdutoPercentual("ICMS ALIQ", ProdutoList::getIcmsAliq, 90),
                colunaProdutoDinheiro("Valor ICMS", ProdutoList::getICMSValor, 90),
                colunaProdutoDinheiro("BC ICMSST", ProdutoList::getBcICMSST, 90),
                colunaProdutoPercentual("ICMS ALIQ ST", ProdutoList::getIcmsAliqST, 100),
                colunaProdutoDinheiro("Valor ICMS ST", ProdutoList::getICMSValorST, 110),
                colunaProdutoTexto("Grupo PIS", ProdutoList::getCstPis, 100),
                colunaProdutoDinheiro("BC PIS", ProdutoList::getPisBc, 90),
                colunaProdutoPercentual("PIS ALIQ", ProdutoList::getPisPorcentagem, 90),
                colunaProdutoDinheiro("Valor PIS", ProdutoList::getPisValor, 90),
                colunaProdutoTexto("Grupo COFINS", ProdutoList::getCstCofins, 110),
                colunaProdutoDinheiro("BC COFINS", ProdutoList::getCofinsBC, 100),
                colunaProdutoPercentual("COFINS ALIQ", ProdutoList::getCofinsPorcentagem, 100),
                colunaProdutoDinheiro("Valor COFINS", ProdutoList::getCofinsValor, 100),
                colunaProdutoDinheiro("Desconto", ProdutoList::getDesc, 90),
                colunaProdutoDinheiro("Outras Desp", ProdutoList::getOutrasDesp, 100),
                colunaProdutoDinheiro("Seguro", ProdutoList::getSeguro, 90),
                colunaProdutoDinheiro("Frete", ProdutoList::getFrete, 90),
                colunaProdutoTexto("Grupo IPI", ProdutoList::getCstIpi, 90),
                colunaProdutoDinheiro("BC IPI", ProdutoList::getIPIBC, 90),
                colunaProdutoPercentual("IPI ALIQ", ProdutoList::getIPIPorcentagem, 90),
                colunaProdutoDinheiro("Valor IPI", ProdutoList::getIPIValor, 90)
        );
        tabelaProduto.setItems(relacaoProduto);
        // Unconstrained resize keeps each column at its own width, so the many columns overflow
        // into a horizontal scrollbar instead of being squeezed.
        tabelaProduto.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        tabelaProduto.setContextMenu(menuProduto());
        tabelaProduto.setRowFactory(table -> {
            TableRow<ProdutoList> linha = new TableRow<>();
            linha.setOnMousePressed(event -> {
                // A right-click selects the row under the pointer before the context menu opens,
                // so Deletar and Editar act on that row rather than on an earlier selection. Empty
                // filler rows are ignored.
                if (!linha.isEmpty() && event.getButton() == MouseButton.SECONDARY) {
                    tabelaProduto.getSelectionModel().select(linha.getIndex());
                }
            });
            linha.setOnMouseClicked(event -> {
                // Only a left-button double-click on a filled row opens the editor.
                if (!linha.isEmpty() && event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                    tabelaProduto.getSelectionModel().select(linha.getIndex());
                    editarProdutoSelecionado();
                }
            });
            return linha;
        });
    }

    @FXML
    private TableView<List<String>> tabelaNotaRef;
    @FXML
    private TableView<List<String>> tabelaEvento;

    @FXML
    private TableView<List<String>> tabelaPagamento;
    @FXML
    private TableView<List<String>> tabelaPg;
    @FXML
    private TableView<List<String>> tabelaReboque;
    @FXML
    private TableView<List<String>> tabelaVolume;

    private final ObservableList<List<String>> relacaoNotaRef = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoEvento = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoPagamento = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoDuplicata = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoReboque = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoVolume = FXCollections.observableArrayList();

    private void inicializarTabelasAuxiliares() {
        inicializarTabelaLista(tabelaNotaRef, relacaoNotaRef);
        inicializarTabelaLista(tabelaEvento, relacaoEvento);
        inicializarTabelaLista(tabelaPagamento, relacaoPagamento);
        // The duplicates table is named tabelaPg but backed by relacaoDuplicata.
        inicializarTabelaLista(tabelaPg, relacaoDuplicata);
        inicializarTabelaLista(tabelaReboque, relacaoReboque);
        inicializarTabelaLista(tabelaVolume, relacaoVolume);
        configurarTabelaNotaRef();
        configurarTabelaPagamento();
        configurarTabelaDuplicata();
        configurarTabelaReboque();
        configurarTabelaVolume();
    }

    private void configurarTabelaNotaRef() {
        if (tabelaNotaRef == null) {
            return;
        }

        tabelaNotaRef.setContextMenu(menuNotaRef());

        tabelaNotaRef.setRowFactory(table -> {
            TableRow<List<String>> linha = new TableRow<>();

            linha.setOnMousePressed(event -> {
                if (!linha.isEmpty() && event.getButton() == javafx.scene.input.MouseButton.SECONDARY) {
                    tabelaNotaRef.getSelectionModel().select(linha.getIndex());
                }
            });

            return linha;
        });

        tabelaNotaRef.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.DELETE) {
                deletarNotaRefSelecionada();
            }
        });
    }

    private void configurarTabelaPagamento() {
        if (tabelaPagamento == null) {
            return;
        }

        tabelaPagamento.setContextMenu(menuPagamento());

        tabelaPagamento.setRowFactory(table -> {
            TableRow<List<String>> linha = new TableRow<>();

            linha.setOnMousePressed(event -> {
                if (!linha.isEmpty() && event.getButton() == javafx.scene.input.MouseButton.SECONDARY) {
                    tabelaPagamento.getSelectionModel().select(linha.getIndex());
                }
            });

            return linha;
        });

        tabelaPagamento.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.DELETE) {
                deletarPagamentoSelecionado();
            }
        });
    }

    private void configurarTabelaDuplicata() {
        if (tabelaPg == null) {
            return;
        }

        tabelaPg.setContextMenu(menuDuplicata());

        tabelaPg.setRowFactory(table -> {
            TableRow<List<String>> linha = new TableRow<>();

            linha.setOnMousePressed(event -> {
                if (!linha.isEmpty() && event.getButton() == javafx.scene.input.MouseButton.SECONDARY) {
                    tabelaPg.getSelectionModel().select(linha.getIndex());
                }
            });

            return linha;
        });

        tabelaPg.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.DELETE) {
                deletarDuplicataSelecionada();
            }
        });
    }

    private void configurarTabelaReboque() {
        if (tabelaReboque == null) {
            return;
        }

        tabelaReboque.setContextMenu(menuReboque());

        tabelaReboque.setRowFactory(table -> {
            TableRow<List<String>> linha = new TableRow<>();

            linha.setOnMousePressed(event -> {
                if (!linha.isEmpty() && event.getButton() == javafx.scene.input.MouseButton.SECONDARY) {
                    tabelaReboque.getSelectionModel().select(linha.getIndex());
                }
            });

            return linha;
        });

        tabelaReboque.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.DELETE) {
                deletarReboqueSelecionado();
            }
        });
    }

    private void configurarTabelaVolume() {
        if (tabelaVolume == null) {
            return;
        }

        tabelaVolume.setContextMenu(menuVolume());

        tabelaVolume.setRowFactory(table -> {
            TableRow<List<String>> linha = new TableRow<>();

            linha.setOnMousePressed(event -> {
                if (!linha.isEmpty() && event.getButton() == javafx.scene.input.MouseButton.SECONDARY) {
                    tabelaVolume.getSelectionModel().select(linha.getIndex());
                }
            });

            return linha;
        });
    }

    private void inicializarTabelaLista(TableView<List<String>> tabela, ObservableList<List<String>> itens) {
        // Tables absent from the loaded FXML stay null and are skipped here and in each configurar
        // method.
        if (tabela == null) {
            return;
        }
        for (int i = 0; i < tabela.getColumns().size(); i++) {
            // Copy of i, because the lambda can only capture an effectively final variable.
            int indice = i;
            @SuppressWarnings("unchecked")
            TableColumn<List<String>, String> coluna = (TableColumn<List<String>, String>) tabela.getColumns().get(i);
            // Column i shows element i of the row's string list, following the FXML column order.
            // Reordering columns there changes which element each one shows. The cast assumes
            // every column in these tables holds String values.
            coluna.setCellValueFactory(cell -> new ReadOnlyStringWrapper(valorLinha(cell.getValue(), indice)));
        }
        tabela.setItems(itens);
        tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    }

    private TableColumn<ProdutoList, Integer> colunaProdutoItem() {
        TableColumn<ProdutoList, Integer> coluna = new TableColumn<>("Item");
        // The item number is the row's 1-based position in the table items, so the third row shows
        // 3. indexOf finds the first equal element, so two equal products show the same number,
        // and every cell scans the list.
        coluna.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(tabelaProduto.getItems().indexOf(cell.getValue()) + 1));
        largura(coluna, 70, Double.MAX_VALUE);
        return coluna;
    }

    private TableColumn<ProdutoList, String> colunaProdutoTexto(String titulo, Function<ProdutoList, String> getter, double pref) {
        TableColumn<ProdutoList, String> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(cell -> new ReadOnlyStringWrapper(valorTextoProduto(cell.getValue(), getter)));
        largura(coluna, pref, Double.MAX_VALUE);
        return coluna;
    }

    private TableColumn<ProdutoList, BigDecimal> colunaProdutoDinheiro(String titulo, Function<ProdutoList, BigDecimal> getter, double pref) {
        TableColumn<ProdutoList, BigDecimal> coluna = colunaProdutoDecimal(titulo, getter, pref);
        FormatGeral.formatoColDinheiro(coluna);
        return coluna;
    }

    private TableColumn<ProdutoList, BigDecimal> colunaProdutoDecimalAte3(String titulo, Function<ProdutoList, BigDecimal> getter, double pref) {
        TableColumn<ProdutoList, BigDecimal> coluna = colunaProdutoDecimal(titulo, getter, pref);
        FormatGeral.formatoColDecimalAte3(coluna);
        return coluna;
    }

    private TableColumn<ProdutoList, BigDecimal> colunaProdutoDecimal(String titulo, Function<ProdutoList, BigDecimal> getter, double pref) {
        TableColumn<ProdutoList, BigDecimal> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(valorDecimalProduto(cell.getValue(), getter)));
        largura(coluna, pref, Double.MAX_VALUE);
        return coluna;
    }

    private TableColumn<ProdutoList, String> colunaProdutoPercentual(String titulo, Function<ProdutoList, BigDecimal> getter, double pref) {
        TableColumn<ProdutoList, String> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(cell -> new ReadOnlyStringWrapper(percentualProduto(cell.getValue(), getter)));
        largura(coluna, pref, Double.MAX_VALUE);
        return coluna;
    }

    private ContextMenu menuProduto() {
        MenuItem deletar = new MenuItem("Deletar");
        deletar.setOnAction(e -> deletarProdutoSelecionado());

        MenuItem deletarTudo = new MenuItem("Deletar tudo");
        deletarTudo.setOnAction(e -> deletarTodosProdutos());

        MenuItem editar = new MenuItem("Editar");
        editar.setOnAction(e -> editarProdutoSelecionado());

        return new ContextMenu(deletar, deletarTudo, editar);
    }

    private TableColumn<NfeServidorLinha, Boolean> colunaSelecionado() {
        TableColumn<NfeServidorLinha, Boolean> coluna = new TableColumn<>("");
        coluna.setCellValueFactory(cell -> cell.getValue().selecionadoProperty());
        coluna.setCellFactory(tc -> celulaCheckBox());
        largura(coluna, 30, 30);
        // This must come after largura, which sets the minimum to 10. It raises the minimum to 20
        // while pref and max stay at 30.
        coluna.setMinWidth(20);
        return coluna;
    }

    private <T> TableColumn<NfeServidorLinha, T> colunaTexto(String titulo, String propriedade, double pref, double max) {
        TableColumn<NfeServidorLinha, T> coluna = new TableColumn<>(titulo);
        // PropertyValueFactory looks up the property by name through reflection at run time. A
        // misspelled name or a type that differs from T is not caught when compiling.
        coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
        largura(coluna, pref, max);
        return coluna;
    }

    private TableColumn<NfeServidorLinha, java.time.LocalDateTime> colunaDataHora(String titulo, String propriedade, double pref, double max) {
        TableColumn<NfeServidorLinha, java.time.LocalDateTime> coluna = colunaTexto(titulo, propriedade, pref, max);
        FormatGeral.formatoColLocalDateTime(coluna);
        return coluna;
    }

    private TableColumn<NfeServidorLinha, BigDecimal> colunaDinheiro(String titulo, String propriedade, double pref, double max) {
        TableColumn<NfeServidorLinha, BigDecimal> coluna = colunaTexto(titulo, propriedade, pref, max);
        FormatGeral.formatoColDinheiro(coluna);
        return coluna;
    }

    private TableColumn<NfeServidorLinha, String> colunaCpfCnpj(String titulo, String propriedade, double pref, double max) {
        TableColumn<NfeServidorLinha, String> coluna = colunaTexto(titulo, propriedade, pref, max);
        FormatGeral.formatoColCpfCnpj(coluna);
        return coluna;
    }

    private TableColumn<NfeServidorLinha, Boolean> colunaBoolean(String titulo, String propriedade, double largura) {
        TableColumn<NfeServidorLinha, Boolean> coluna = new TableColumn<>(titulo);
        // The value comes from a plain getter, not an observable property, so the checkbox follows
        // changes only when the cell is updated. Only "danfeImpresso" and "emailEnviado" are
        // recognized; any other name shows unchecked.
        coluna.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(valorBoolean(cell.getValue(), propriedade)));
        coluna.setCellFactory(tc -> celulaCheckBox());
        largura(coluna, largura, largura);
        return coluna;
    }

    private boolean valorBoolean(NfeServidorLinha linha, String propriedade) {
        if ("danfeImpresso".equals(propriedade)) {
            return linha.isDanfeImpresso();
        }
        if ("emailEnviado".equals(propriedade)) {
            return linha.isEmailEnviado();
        }
        return false;
    }

    private javafx.scene.control.TableCell<NfeServidorLinha, Boolean> celulaCheckBox() {
        return new javafx.scene.control.TableCell<NfeServidorLinha, Boolean>() {
            private final CheckBox checkBox = new CheckBox();

            {
                // The checkbox only displays the value. It ignores mouse and focus, so clicking
                // the cell never toggles it. A null item shows unchecked.
                checkBox.setMouseTransparent(true);
                checkBox.setFocusTraversable(false);
                setStyle("-fx-alignment: CENTER;");
            }

            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so an empty cell must drop the checkbox left
                // from its previous item.
                if (empty) {
                    setGraphic(null);
                    setText(null);
                } else {
                    checkBox.setSelected(Boolean.TRUE.equals(item));
                    setGraphic(checkBox);
                    setText(null);
                }
            }
        };
    }

    private void largura(TableColumn<?, ?> coluna, double pref, double max) {
        // A positive preferred width gets a minimum of 10 so the column cannot be dragged to
        // nothing; pref 0 allows 0. For example, pref 130 with max Double.MAX_VALUE gives min 10,
        // a starting width of 130 and no upper limit.
        coluna.setMinWidth(pref > 0 ? 10 : 0);
        coluna.setPrefWidth(pref);
        coluna.setMaxWidth(max);
    }

    private void ocultar(TableColumn<?, ?> coluna) {
        // The widths are zeroed too, so the column still takes no space if it is made visible
        // again.
        coluna.setVisible(false);
        coluna.setMinWidth(0);
        coluna.setPrefWidth(0);
        coluna.setMaxWidth(0);
    }

    private void setarServidor() {
        LocalDate hoje = LocalDate.now();
        dataFiltro2.setValue(hoje);
        // The default range is the two months ending today. minusMonths clamps to the last valid
        // day, so going back from the 31st lands on the end of a shorter month.
        dataFiltro1.setValue(hoje.minusMonths(2));
        txServidorChaveAcessoNFe.clear();
    }

    private void carregarNotas() {
        // Re-posts itself when called off the FX thread. This keeps every read of the controls,
        // the version counter and the task field on the FX thread, and the counter has no other
        // synchronization.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::carregarNotas);
            return;
        }

        debugNFe("carregarNotas inicio assincrono");
        LocalDate dataInicial = dataFiltro1.getValue();
        LocalDate dataFinal = dataFiltro2.getValue();
        debugNFe("carregarNotas periodo " + dataInicial + " ate " + dataFinal);

        // Validation runs before the version is bumped. An invalid period only shows an alert, and
        // any load already in progress keeps running and still applies its result.
        if (dataInicial == null || dataFinal == null) {
            Alerta.mostrarAlerta(owner(), "Período inválido", "Informe a data inicial e final para pesquisar.");
            return;
        }

        if (dataInicial.isAfter(dataFinal)) {
            Alerta.mostrarAlerta(owner(), "Período inválido", "A data inicial não pode ser maior que a data final.");
            return;
        }

        // Each load gets a version number so results of superseded loads are ignored
        int versao = ++versaoCarregamentoNotas;
        // The old task is cancelled after the version bump. Its onCancelled handler then sees a
        // stale version and leaves the loading state to this newer load.
        if (tarefaCarregarNotas != null && tarefaCarregarNotas.isRunning()) {
            tarefaCarregarNotas.cancel();
        }
        jToggleButton1.setSelected(false);
        txServidorChaveAcessoNFe.clear();
        alterarEstadoCarregamentoNotas(true);

        Task<List<NfeServidorLinha>> tarefa = new Task<List<NfeServidorLinha>>() {
            @Override
            protected List<NfeServidorLinha> call() throws Exception {
                debugNFe("carregarNotas antes dao.listar em segundo plano");
                // The dates are locals captured before the task starts, so editing the pickers
                // during a load does not change this query.
                return nfeServidorDao.listar(dataInicial, dataFinal);
            }
        };
        tarefaCarregarNotas = tarefa;

        tarefa.setOnSucceeded(evento -> {
            // A late result from a superseded load must not overwrite the list or end the loading
            // state of the current one.
            if (versao != versaoCarregamentoNotas) {
                return;
            }

            // setAll replaces the previous result as one list change rather than a clear followed
            // by an add.
            notasServidor.setAll(tarefa.getValue());
            alterarEstadoCarregamentoNotas(false);
            agendarRedesenhoTabelaServidor();
            debugNFe("carregarNotas concluido total=" + notasServidor.size());
        });

        tarefa.setOnFailed(evento -> {
            if (versao != versaoCarregamentoNotas) {
                return;
            }

            alterarEstadoCarregamentoNotas(false);
            Throwable erro = tarefa.getException();
            // Uses a fixed text when there is no exception or it carries no message.
            String mensagem = erro == null || erro.getMessage() == null
                    ? "Não foi possível consultar as NF-e."
                    : erro.getMessage();
            debugNFe("erro carregarNotas: " + (erro == null ? "desconhecido" : erro.getClass().getName())
                    + " - " + mensagem);
            if (erro != null) {
                erro.printStackTrace();
            }
            Alerta.mostrarAlerta(owner(), "Erro ao carregar notas", mensagem);
        });

        tarefa.setOnCancelled(evento -> {
            // Only the current load may end the loading state. A cancelled older task leaves it on
            // for the newer one.
            if (versao == versaoCarregamentoNotas) {
                alterarEstadoCarregamentoNotas(false);
            }
        });

        Thread thread = new Thread(tarefa, "nfe-carregar-notas-" + versao);
        // The thread is a daemon so a slow query does not keep the JVM running after the window
        // closes. The name carries the version: the third load runs on "nfe-carregar-notas-3".
        thread.setDaemon(true);
        thread.start();
    }

}
