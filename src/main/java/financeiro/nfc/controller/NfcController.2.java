package financeiro.nfc.controller;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Texto;
import norvotor.ui.util.pesquisa.service.PesquisaService;
import financeiro.nfc.model.NfeServidorLinha;
import fiscal.nfe.ProdutoList;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;

/**
 * Controller for the NF-e screen: the table of notes loaded from the server, the edit form with
 * its tabs and the top toolbar. Handlers are attached in code rather than in the FXML.
 */
public class NfcController {

    /**
     * Source list for the server table. The table shows a filtered and sorted view of it, so rows
     * must be added or removed here. The view lists reject changes.
     */
    private final ObservableList<NfeServidorLinha> notasServidor = FXCollections.observableArrayList();
    private PesquisaService pesquisaProdutoNfe;

    @FXML private AnchorPane painelcorpo1;
    @FXML private Button jButton22;
    @FXML private Button jButton31;
    @FXML private Button jButton23;
    @FXML private Button jButton26;
    @FXML private Button jButton24;
    @FXML private Button jButton34;
    @FXML private Button jButton36;
    @FXML private Button jButton35;
    @FXML private Button jButton38;
    @FXML private Button jButton37;
    @FXML private Button jButton39;
    @FXML private ToggleButton btContigencia;
    @FXML private Button jButton21;
    @FXML private TextField txServidorChaveAcessoNFe;
    @FXML private ToggleButton jToggleButton1;
    @FXML private Button jButton15;
    @FXML private TableView<NfeServidorLinha> tabelaServidor;
    @FXML private TextField txNumeroCopia;
    @FXML private Button jButton20;
    @FXML private Button jButton27;
    @FXML private Button jButton28;
    @FXML private Button jButton9;
    @FXML private Button jButton19;
    @FXML private Button jButton18;
    @FXML private TextField txSerie1;
    @FXML private TextField txNumero1;
    @FXML private TextField txDatahoraEmissao1;
    @FXML private ComboBox<?> txComsumidorFinal1;
    @FXML private TextField txNaturezaOp1;
    @FXML private ComboBox<?> txTipoAtendimento1;
    @FXML private Button jButton13;
    @FXML private ComboBox<?> txUF1;
    @FXML private ComboBox<?> txMunicipio1;
    @FXML private Button jButton7;
    @FXML private TextField txCnpjCpfDest;
    @FXML private Button btPesquisarPorNomeCliente;
    @FXML private TextField txNomeDest;
    @FXML private ComboBox<?> txTipoContribuinte2;
    @FXML private TextField txInsEst2;
    @FXML private TextField txSuframa2;
    @FXML private TextField txIncMun2;
    @FXML private Button jButton14;
    @FXML private TextField txLogradouro2;
    @FXML private TextField txNumero2;
    @FXML private TextField txComp2;
    @FXML private TextField txBairro2;
    @FXML private ComboBox<?> txUF2;
    @FXML private ComboBox<?> txMunicipio2;
    @FXML private TextField txTelefone2;
    @FXML private TextField txEmail2;
    @FXML private CheckBox bLocalRetirada;
    @FXML private Button bEnderecoLocalRetiradaEmitente;
    @FXML private Button bEndereçolEntregaDest;
    @FXML private CheckBox bLocalEntrega;
    @FXML private TextField txProd3;
    @FXML private Button jButton3;
    @FXML private TableView<ProdutoList> tabelaProduto;
    @FXML private TextField jFormattedTextField5;
    @FXML private Button jButton8;
    @FXML private TextField txValor;
    @FXML private Button jButton4;
    @FXML private TextField txNumeroFatura;
    @FXML private TextField txCpfCnpjTransp;
    @FXML private TextField txRazaoSocialTransp;
    @FXML private TextField txIETransp;
    @FXML private CheckBox cIsentoICMSTransp;
    @FXML private TextField txLogTransporte;
    @FXML private ComboBox<?> txUFTransp;
    @FXML private ComboBox<?> txMunicipioTransp;
    @FXML private CheckBox jCheckBox1;
    @FXML private TextField jFormattedTextField3;
    @FXML private TextField jFormattedTextField6;
    @FXML private TextField jFormattedTextField8;
    @FXML private ComboBox<?> txUF6;
    @FXML private ComboBox<?> txMunicipio6;
    @FXML private TextField jFormattedTextField9;
    @FXML private CheckBox jCheckBox2;
    @FXML private RadioButton radio1;
    @FXML private TextField txPlaca;
    @FXML private TextField txRNTC;
    @FXML private TextField txPlaca1;
    @FXML private ComboBox<?> txUF9;
    @FXML private TextField txRNTC1;
    @FXML private Button jButton5;
    @FXML private RadioButton radio2;
    @FXML private RadioButton radio3;
    @FXML private TextField txQuantidade;
    @FXML private TextField txEspecie;
    @FXML private TextField txMarca;
    @FXML private TextField txNumeracao;
    @FXML private TextField txPesoLiquido;
    @FXML private TextField txPesoBruto;
    @FXML private Button jButton6;
    @FXML private Button jButton10;
    @FXML private Button jButton11;
    @FXML private Button jButton12;

    /**
     * Wires every control of the edit form: button actions, Enter navigation, select-all on focus
     * and the clean-up rules that run when a field loses focus.
     */
    private void inicializarEventosEdicao() {
        jButton18.setOnAction(e -> gerenciarNotas());
        jButton9.setOnAction(e -> salvarNfeEdicao());
        jButton20.setOnAction(e -> enviarNfeEdicao());
        jButton19.setOnAction(e -> cancelarNfe());
        jButton27.setOnAction(e -> imprimirNfeEdicao());
        jButton28.setOnAction(e -> enviarEmailEdicao());
        jButton3.setOnAction(e -> abrirPedidoRealizadoNfe());
        jButton7.setOnAction(e -> abrirNotasRef());
        jButton6.setOnAction(e -> incluirVolume());
        jButton4.setOnAction(e -> incluirPg());
        jButton8.setOnAction(e -> addPagamento());
        jButton13.setOnAction(e -> abrirMarketing());
        bEnderecoLocalRetiradaEmitente.setOnAction(e -> abrirEnderecoNfe(NfeEnderecoController.EnderecoEnum.EMITENTE));
        bEndereçolEntregaDest.setOnAction(e -> abrirEnderecoNfe(NfeEnderecoController.EnderecoEnum.DESTINATARIO));
        bLocalRetirada.setOnAction(e -> abrirEnderecoNfe(NfeEnderecoController.EnderecoEnum.EMITENTE));
        bLocalEntrega.setOnAction(e -> abrirEnderecoNfe(NfeEnderecoController.EnderecoEnum.DESTINATARIO));
        btPesquisarPorNomeCliente.setOnAction(e -> pesquisarDestinatarioPorNome());
        jButton14.setOnAction(e -> buscarPeloCep());
        jButton10.setOnAction(e -> abrirMacro(1));
        jButton11.setOnAction(e -> abrirMacro(2));
        jButton12.setOnAction(e -> abrirMacro(3));
        txTipoAtendimento1.setOnAction(e -> setarTxTipo());
        // A JavaFX Button fires on Space, and on Enter only when it is the default button. These
        // Enter handlers let keyboard users trigger it while tabbing through the form.
        jButton10.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                abrirMacro(1);
            }
        });
        jButton11.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                abrirMacro(2);
            }
        });
        jButton12.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                abrirMacro(3);
            }
        });
        cIsentoICMSTransp.setOnAction(e -> aplicarIsentoIcmsTransporte());
        jCheckBox1.setOnAction(e -> aplicarRetencaoIcmsTransporte());
        // The current município is read before the reload runs, so the call gets the selection
        // that existed before the list changed.
        txUFTransp.setOnAction(e -> carregarMunicipioTransporte(txUFTransp, txMunicipioTransp, valorCombo(txMunicipioTransp)));
        txUFTransp.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                carregarMunicipioTransporte(txUFTransp, txMunicipioTransp, valorCombo(txMunicipioTransp));
                txMunicipioTransp.requestFocus();
            }
        });
        txMunicipioTransp.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                jCheckBox1.requestFocus();
            }
        });
        txUF6.setOnAction(e -> carregarMunicipioTransporte(txUF6, txMunicipio6, valorCombo(txMunicipio6)));
        txUF6.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                carregarMunicipioTransporte(txUF6, txMunicipio6, valorCombo(txMunicipio6));
                txMunicipio6.requestFocus();
            }
        });
        txUF2.setOnAction(e -> carregarMunicipiosDestinatario(valorCombo(txUF2), valorCombo(txMunicipio2)));
        txUF2.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                carregarMunicipiosDestinatario(valorCombo(txUF2), valorCombo(txMunicipio2));
                txMunicipio2.requestFocus();
            }
        });
        txUF1.setOnAction(e -> carregarMunicipioOcorrencia(valorCombo(txMunicipio1)));
        txUF1.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                carregarMunicipioOcorrencia(valorCombo(txMunicipio1));
                txMunicipio1.requestFocus();
            }
        });
        jCheckBox2.setOnAction(e -> aplicarInformarTransporte());
        radio1.setOnAction(e -> aplicarRadioVeiculo());
        radio2.setOnAction(e -> aplicarRadioBalsa());
        radio3.setOnAction(e -> aplicarRadioVagao());
        jButton5.setOnAction(e -> inserirReboque());
        // Consuming Enter keeps the key from reaching other handlers. Focus goes back to the plate
        // field so the next trailer can be typed at once.
        jButton5.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                inserirReboque();
                focar(txPlaca);
                e.consume();
            }
        });
        txPlaca1.setOnAction(e -> txUF9.requestFocus());
        txUF9.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                txRNTC1.requestFocus();
            }
        });
        txRNTC1.setOnAction(e -> jButton5.requestFocus());
        txPlaca.setOnAction(e -> txPlaca.requestFocus());
        txRNTC.setOnAction(e -> txRNTC.requestFocus());
        txProd3.setOnAction(e -> pesquisarProdutoNfe());
        txComsumidorFinal1.setOnAction(e -> fazerCalculoTotais());
        txValor.setOnAction(e -> jButton4.requestFocus());
        jFormattedTextField5.setOnAction(e -> jButton8.requestFocus());
        jButton7.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                abrirNotasRef();
            }
        });
        jButton4.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                incluirPg();
            }
        });
        jButton8.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                addPagamento();
                focar(jFormattedTextField5);
            }
        });
        jButton14.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                buscarPeloCep();
            }
        });
        jButton6.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                incluirVolume();
            }
        });
        btPesquisarPorNomeCliente.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                pesquisarDestinatarioPorNome();
            }
        });
        // Delete removes the selected product and Enter opens it for editing. Both act on the
        // table selection.
        tabelaProduto.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.DELETE) {
                deletarProdutoSelecionado();
            } else if (e.getCode() == KeyCode.ENTER) {
                editarProdutoSelecionado();
            }
        });

        configurarNavegacaoEnterEdicao();
        configurarSelectAll(txSerie1);
        configurarSelectAll(txNumero1);
        configurarSelectAll(txProd3);
        configurarSelectAll(txCnpjCpfDest);
        configurarSelectAll(txInsEst2);
        configurarSelectAll(txSuframa2);
        configurarSelectAll(txIncMun2);
        configurarSelectAll(txTelefone2);
        configurarSelectAll(txCpfCnpjTransp);
        configurarSelectAll(txRazaoSocialTransp);
        configurarSelectAll(txIETransp);
        configurarSelectAll(txLogTransporte);
        configurarSelectAll(txPlaca);
        configurarSelectAll(txRNTC);
        configurarSelectAll(txPlaca1);
        configurarSelectAll(txRNTC1);
        configurarSelectAll(txEspecie);
        configurarSelectAll(txMarca);
        configurarSelectAll(txNumeroFatura);
        configurarSelectAll(txQuantidade);
        configurarSelectAll(txNumeracao);
        configurarSelectAll(txPesoLiquido);
        configurarSelectAll(txPesoBruto);
        configurarCampoValor(txValor);
        configurarCampoValor(jFormattedTextField5);
        configurarCampoValor(jFormattedTextField3);
        configurarCampoValor(jFormattedTextField6);
        configurarCampoValor(jFormattedTextField8);
        configurarCampoValor(jFormattedTextField9);
        txSerie1.setOnAction(e -> txNumero1.requestFocus());
        txNumero1.setOnAction(e -> txDatahoraEmissao1.requestFocus());
        // The number is copied into txNumeroCopia only when the field loses focus, not on each
        // keystroke.
        txNumero1.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                texto(txNumeroCopia, txNumero1.getText());
            }
        });
        // Runs only when leaving the contributor-type combo. With index 2 chosen there and index 0
        // in txComsumidorFinal1, the latter is moved to index 1. Any other choice is left as the
        // user set it.
        txTipoContribuinte2.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado && indiceSelecionado(txTipoContribuinte2) == 2 && indiceSelecionado(txComsumidorFinal1) == 0) {
                selecionarIndice(txComsumidorFinal1, 1);
            }
        });
        configurarDatasDaNfe();
        // These limits are applied when focus leaves the field, so longer text can be typed or
        // pasted and is cut to 60 characters afterwards.
        configurarCampoLimitadoAoPerderFoco(txNaturezaOp1, 60);
        configurarCampoLimitadoAoPerderFoco(txNomeDest, 60);
        configurarCampoLimitadoAoPerderFoco(txLogradouro2, 60);
        configurarCampoLimitadoAoPerderFoco(txNumero2, 60);
        configurarCampoLimitadoAoPerderFoco(txComp2, 60);
        configurarCampoLimitadoAoPerderFoco(txBairro2, 60);
        configurarCampoLimitadoAoPerderFoco(txEmail2, 60);
        configurarSomenteNumerosAoPerderFoco(txCnpjCpfDest);
        configurarInscricaoEstadualDestinatario();
        configurarSomenteNumerosAoPerderFoco(txIncMun2);
        configurarSomenteNumerosAoPerderFoco(txSuframa2);
        configurarSomenteNumerosAoPerderFoco(txTelefone2);
        configurarCepDestinatario();
        configurarValorPagamentoNfe();
        configurarSomenteNumerosAoPerderFoco(txCpfCnpjTransp);
        configurarSomenteNumerosAoPerderFoco(txIETransp);
        // The corporate name gets both the 60-character limit and the plain-text rule, and the
        // limit is set first.
        Texto.limitarCampoAoPerderFoco(txRazaoSocialTransp, 60);
        configurarTextoSimplesAoPerderFoco(txRazaoSocialTransp);
        configurarTextoSimplesAoPerderFoco(txLogTransporte);
        configurarTextoSimplesAoPerderFoco(txEspecie);
        configurarTextoSimplesAoPerderFoco(txMarca);
        configurarTextoSimplesAoPerderFoco(txPlaca);
        configurarTextoSimplesAoPerderFoco(txRNTC);
        configurarTextoSimplesAoPerderFoco(txPlaca1);
        configurarTextoSimplesAoPerderFoco(txRNTC1);
        configurarAreaInformacoesNfe();
    }

    /**
     * Wires the toolbar above the table. These actions do not depend on a note being open in the
     * form.
     */
    private void inicializarEventosBotoesSuperiores() {
        jButton22.setOnAction(e -> novaNfe());
        jButton31.setOnAction(e -> exportarSelecionadas());
        jButton23.setOnAction(e -> imprimirDanfe());
        jButton26.setOnAction(e -> abrirCertificadoDigital());
        jButton24.setOnAction(e -> enviarEmail());
        jButton34.setOnAction(e -> consultarStatusServico());
        jButton36.setOnAction(e -> inutilizarNumero());
        jButton35.setOnAction(e -> consultarNfe());
        jButton38.setOnAction(e -> duplicarNota());
        jButton37.setOnAction(e -> cartaCorrecao());
        jButton39.setOnAction(e -> imprimirEspelho());
        btContigencia.setOnAction(e -> alternarContigencia());
    }

    /**
     * Wires the server table: reload, select-all, export, the access-key filter and the row click
     * handling.
     */
    private void inicializarEventosTabelaServidor() {
        jButton21.setOnAction(e -> carregarNotas());
        jToggleButton1.setOnAction(e -> selecionarTodosRegistrosVisiveis());
        jButton15.setOnAction(e -> exportarExcel());
        // The filter is reapplied on every text change, so the table narrows while the key is
        // typed.
        txServidorChaveAcessoNFe.textProperty().addListener((obs, antigo, texto) -> aplicarFiltroTabelaServidor(texto));
        configurarSelectAll(txServidorChaveAcessoNFe);
        txServidorChaveAcessoNFe.setOnAction(e -> tabelaServidor.requestFocus());
        tabelaServidor.setRowFactory(table -> {
            TableRow<NfeServidorLinha> linha = new TableRow<>();
            // A double click sends a count-1 event and then a count-2 event. The selection flag
            // flips on each, so it ends where it started before the note opens for editing. Clicks
            // on empty rows and non-primary buttons do nothing.
            linha.setOnMouseClicked(event -> {
                if (!linha.isEmpty()
                        && event.getButton() == MouseButton.PRIMARY
                        && event.getClickCount() > 1) {
                    alternarSelecaoServidor(linha.getItem(), linha.getIndex());
                    abrirNotaEdicao(linha.getItem());
                    event.consume();
                } else if (!linha.isEmpty()
                        && event.getButton() == MouseButton.PRIMARY
                        && event.getClickCount() == 1) {
                    alternarSelecaoServidor(linha.getItem(), linha.getIndex());
                }
            });
            return linha;
        });
    }

    /**
     * Global F1/F3 shortcuts. The panel may not be in a scene yet when this runs, so the filter is
     * attached once a scene is set.
     */
    private void inicializarAtalhosSwing() {
        painelcorpo1.sceneProperty().addListener((obs, cenaAntiga, cenaNova) -> {
            if (cenaNova != null) {
                // An event filter on the scene sees the key before the focused control does, so
                // the shortcuts work from any field. The filter is added to each new scene the
                // panel is placed in.
                cenaNova.addEventFilter(KeyEvent.KEY_PRESSED, this::executarAtalhoSwing);
            }
        });
    }

    private void executarAtalhoSwing(KeyEvent evento) {
        // Key combinations with Alt, Ctrl or Meta are left alone, so only the bare F-key triggers
        // a shortcut.
        if (evento.isAltDown() || evento.isControlDown() || evento.isMetaDown()) {
            return;
        }
        if (evento.getCode() == KeyCode.F1) {
            novaNfe();
            // Consumed so the focused control does not also react to the key.
            evento.consume();
        } else if (evento.getCode() == KeyCode.F3) {
            abrirPesquisaAvancadaProdutoNfe();
            evento.consume();
        }
    }

    /**
     * Opens the advanced product search with the text already typed in txProd3. If the search was
     * not set up, an alert is shown and nothing opens.
     */
    private void abrirPesquisaAvancadaProdutoNfe() {
        PesquisaService pesquisa = pesquisaProdutoNfe();
        if (pesquisa == null) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Janela da pesquisa de produto não foi inicializada.");
            return;
        }
        pesquisa.abrirPesquisaAvancada(texto(txProd3));
    }

    /**
     * Flips the checkbox flag of the clicked note and moves the table selection to its row. A null
     * item, as on an empty row, is ignored.
     */
    private void alternarSelecaoServidor(NfeServidorLinha nota, int indice) {
        if (nota == null) {
            return;
        }
        nota.setSelecionado(!nota.isSelecionado());
        tabelaServidor.getSelectionModel().select(indice);
        // The flag is changed on the item itself, so the table is refreshed to redraw the checkbox
        // column.
        tabelaServidor.refresh();
    }

    /**
     * Builds the server table columns in code, replacing any declared in the FXML, and binds the
     * table to a filtered, sorted view of notasServidor.
     */
    private void inicializarTabelaServidor() {
        ignorarResponsivoTabela(tabelaServidor);
        tabelaServidor.getColumns().clear();
        TableColumn<NfeServidorLinha, Boolean> colSelecionado = colunaSelecionado();
        TableColumn<NfeServidorLinha, String> colSerie = colunaTexto("Série", "serie", 50.0, 50.0);
        TableColumn<NfeServidorLinha, String> colNumero = colunaTexto("Número", "numero", 100.0, 140.0);
        TableColumn<NfeServidorLinha, LocalDateTime> colSalvo = colunaDataHora("Última edição", "salvo", 120.0, 140.0);
        TableColumn<NfeServidorLinha, LocalDateTime> colAutorizacao = colunaDataHora("Data Autorização", "datahoraAutorizado", 120.0, 140.0);
        TableColumn<NfeServidorLinha, String> colNatureza = colunaTexto("Natureza da Operação", "natureza", 220.0, 260.0);
        TableColumn<NfeServidorLinha, String> colTipo = colunaTexto("Tipo", "tipo", 120.0, 140.0);
        TableColumn<NfeServidorLinha, String> colSituacao = colunaTexto("Situação", "situacao", 140.0, 180.0);
        TableColumn<NfeServidorLinha, Boolean> colDanfe = colunaBoolean("DANFE Impresso", "danfeImpresso", 120.0);
        TableColumn<NfeServidorLinha, Boolean> colEmail = colunaBoolean("E-mail enviado", "emailEnviado", 120.0);
        TableColumn<NfeServidorLinha, String> colDestinatario = colunaTexto("Destinatário", "destinatario", 190.0, 260.0);
        TableColumn<NfeServidorLinha, String> colCnpj = colunaCpfCnpj("Dest. CNPJ/CPF", "cnpj", 120.0, 140.0);
        // id_nfe stays in the column list with zero width and is then hidden, so it is kept off
        // screen.
        TableColumn<NfeServidorLinha, Integer> colIdNfe = colunaTexto("id_nfe", "idNfe", 0.0, 0.0);
        TableColumn<NfeServidorLinha, BigDecimal> colValorNota = colunaDinheiro("Valor da Nota", "valorNota", 150.0, 150.0);

        tabelaServidor.getColumns().setAll(
                colSelecionado,
                colSerie,
                colNumero,
                colSalvo,
                colAutorizacao,
                colNatureza,
                colTipo,
                colSituacao,
                colDanfe,
                colEmail,
                colDestinatario,
                colCnpj,
                colIdNfe,
                colValorNota);
        ocultar(colIdNfe);
        // With the unconstrained policy the fixed widths can add up to more than the table width
        // and a horizontal scrollbar appears. Columns are not squeezed to fit.
        tabelaServidor.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // Starts accepting every note; aplicarFiltroTabelaServidor narrows this view without
        // touching the source list.
        notasServidorFiltradas = new FilteredList<>(notasServidor, nota -> true);
        SortedList<NfeServidorLinha> ordenado = new SortedList<>(notasServidorFiltradas);
        // Clicking a column header sorts only this view; notasServidor keeps the order it was
        // loaded in.
        ordenado.comparatorProperty().bind(tabelaServidor.comparatorProperty());
        tabelaServidor.setItems(ordenado);
    }

}
