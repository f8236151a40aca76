package financeiro.nfc.controller;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import financeiro.nfc.dao.NfeServidorDao;
import financeiro.nfc.model.NfeDocumentoImpressao;
import financeiro.nfc.model.NfeServidorLinha;
import financeiro.nfc.service.NfeDanfeService;
import fiscal.nfe.ProdutoList;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class NfcController {
    private Stage stage;
    private final NfeServidorDao nfeServidorDao = new NfeServidorDao();
    private final NfeDanfeService nfeDanfeService = new NfeDanfeService();

    @FXML
    private AnchorPane painelcorpo1, telaEdicaoNfe;
    @FXML
    private TextField txChave, txDatahoraEmissao1, txDataEntSaida1, txNaturezaOp1;
    @FXML
    private ComboBox<?> txTipoDocumento1, txComsumidorFinal1, txTipoAtendimento1, txFinalidadeEmissao1, txTipoAtendimento2, txUF1, txMunicipio1, cbTipoDocumento;
    @FXML
    private TextField txCnpjCpfDest;
    @FXML
    private Button btPesquisarPorNomeCliente;
    @FXML
    private TextField txNomeDest;
    @FXML
    private ComboBox<?> txTipoContribuinte2;
    @FXML
    private TextField txInsEst2, txSuframa2, txIncMun2, txCep2;
    @FXML
    private Button jButton14;
    @FXML
    private TextField txLogradouro2, txNumero2, txComp2, txBairro2;
    @FXML
    private ComboBox<?> txUF2, txMunicipio2;
    @FXML
    private TextField txTelefone2, txEmail2;
    @FXML
    private TextField txNumeroFatura, txValor, txQuantidade, txEspecie, txMarca, txNumeracao, txPesoLiquido, txPesoBruto;
    @FXML
    private DatePicker txDataVencimento;
    @FXML
    private TextField jFormattedTextField5;
    @FXML
    private Button jButton6;
    @FXML
    private TextArea txInfAdInteresseFisco, txInfCompInterresseCont;

    /**
     * The list panel is disabled as well as hidden, so it cannot take focus or input while the
     * edit panel is shown.
     */
    private void exibirPainelEdicao() {
        if (painelcorpo1 != null) {
            painelcorpo1.setVisible(false);
            painelcorpo1.setDisable(true);
        }
        if (telaEdicaoNfe != null) {
            telaEdicaoNfe.setVisible(true);
            telaEdicaoNfe.setDisable(false);
        }
    }

    private void preencherCombo(ComboBox<?> combo, String... itens) {
        if (combo != null) {
            combo.setItems(FXCollections.observableArrayList(itens));
        }
    }

    /**
     * Out-of-range indexes and a null combo are ignored.
     */
    private void selecionarIndice(ComboBox<?> combo, int indice) {
        if (combo != null && indice >= 0 && indice < combo.getItems().size()) {
            combo.getSelectionModel().select(indice);
        }
    }

    /**
     * Returns -1 when the combo is null.
     */
    private int indiceSelecionado(ComboBox<?> combo) {
        return combo == null ? -1 : combo.getSelectionModel().getSelectedIndex();
    }

    private String valorCombo(ComboBox<?> combo) {
        if (combo == null) {
            return "";
        }
        Object valor = combo.getSelectionModel().getSelectedItem();
        return valor == null ? "" : valor.toString();
    }

    /**
     * Adds the value to the items when absent, so the selection always matches a list entry and
     * indiceSelecionado sees it. The cast to ComboBox<Object> is unchecked; the lists are expected
     * to hold Strings. Null or blank values change nothing.
     */
    @SuppressWarnings("unchecked")
    private void selecionarValor(ComboBox<?> combo, String valor) {
        if (combo == null || valor == null || valor.isBlank()) {
            return;
        }
        ComboBox<Object> raw = (ComboBox<Object>) combo;
        if (!raw.getItems().contains(valor)) {
            raw.getItems().add(valor);
        }
        raw.getSelectionModel().select(valor);
    }

    @SuppressWarnings("unchecked")
    private void limparCombo(ComboBox<?> combo) {
        if (combo != null) {
            ((ComboBox<Object>) combo).getItems().clear();
        }
    }

    /**
     * Same add-if-absent rule as selecionarValor, but without selecting. Blank values are ignored,
     * so the list never gets empty entries.
     */
    @SuppressWarnings("unchecked")
    private void adicionarItemCombo(ComboBox<?> combo, String valor) {
        if (combo == null || valor == null || valor.isBlank()) {
            return;
        }
        ComboBox<Object> raw = (ComboBox<Object>) combo;
        if (!raw.getItems().contains(valor)) {
            raw.getItems().add(valor);
        }
    }

    private void selecionarAba(TabPane tabPane, int indice) {
        if (tabPane != null && indice >= 0 && indice < tabPane.getTabs().size()) {
            tabPane.getSelectionModel().select(indice);
        }
    }

    // ------------ Navegação com Enter na tela de edição ------------
    private void configurarNavegacaoEnterEdicao() {
        configurarEnterFoco(txDatahoraEmissao1, txDataEntSaida1);
        configurarEnterFoco(txDataEntSaida1, txTipoDocumento1);
        configurarEnterFoco(txTipoDocumento1, txComsumidorFinal1);
        configurarEnterFoco(txComsumidorFinal1, txNaturezaOp1);
        configurarEnterFoco(txNaturezaOp1, txTipoAtendimento1);
        configurarEnterFoco(txTipoAtendimento1, txFinalidadeEmissao1);
        // txUF1 and txMunicipio1 are fallbacks for when txTipoAtendimento2 is hidden or disabled.
        configurarEnterFoco(txFinalidadeEmissao1, txTipoAtendimento2, txUF1, txMunicipio1);
        configurarEnterFoco(txTipoAtendimento2, txUF1, txMunicipio1);
        configurarEnterFoco(txMunicipio1, cbTipoDocumento);
        configurarEnterFoco(cbTipoDocumento, txCnpjCpfDest);
        configurarEnterFoco(txCnpjCpfDest, btPesquisarPorNomeCliente);
        configurarEnterFoco(txNomeDest, txLogradouro2);
        configurarEnterFoco(txTipoContribuinte2, txInsEst2);
        configurarEnterFoco(txInsEst2, txSuframa2);
        configurarEnterFoco(txSuframa2, txIncMun2);
        configurarEnterFoco(txIncMun2, txCep2);
        configurarEnterFoco(txCep2, jButton14);
        configurarEnterFoco(txLogradouro2, txNumero2);
        configurarEnterFoco(txNumero2, txComp2);
        configurarEnterFoco(txComp2, txBairro2);
        configurarEnterFoco(txBairro2, txUF2);
        configurarEnterFoco(txMunicipio2, txTelefone2);
        configurarEnterFoco(txTelefone2, txEmail2);
        configurarEnterFoco(txNumeroFatura, txDataVencimento);
        configurarEnterFoco(txDataVencimento, txValor);
        configurarEnterFoco(txQuantidade, txEspecie);
        configurarEnterFoco(txEspecie, txMarca);
        configurarEnterFoco(txMarca, txNumeracao);
        configurarEnterFoco(txNumeracao, txPesoLiquido);
        configurarEnterFoco(txPesoLiquido, txPesoBruto);
        configurarEnterFoco(txPesoBruto, jButton6);
    }

    /**
     * Wires Enter on origem to move focus to the first destination that is non-null, visible and
     * enabled, so later destinations act as fallbacks. The event is consumed so Enter does nothing
     * else on the source control. Null or empty destinations add no handler.
     */
    private void configurarEnterFoco(Node origem, Node... destinos) {
        if (origem == null || destinos == null || destinos.length == 0) {
            return;
        }
        origem.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER) {
                focarPrimeiroDisponivel(destinos);
                e.consume();
            }
        });
    }

    /**
     * Skips null, hidden and disabled nodes. If none qualifies, focus stays where it was.
     */
    private void focarPrimeiroDisponivel(Node... destinos) {
        for (Node destino : destinos) {
            if (destino != null && destino.isVisible() && !destino.isDisabled()) {
                destino.requestFocus();
                return;
            }
        }
    }

    private void configurarSelectAll(TextField campo) {
        if (campo != null) {
            campo.focusedProperty().addListener((obs, antigo, focado) -> {
                if (focado) {
                    campo.selectAll();
                }
            });
        }
    }

    /**
     * On focus loss, a non-blank value is reformatted with two decimals, and negatives become
     * zero. A blank field stays blank.
     */
    private void configurarCampoValor(TextField campo) {
        if (campo == null) {
            return;
        }
        configurarSelectAll(campo);
        campo.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado && !texto(campo).isBlank()) {
                BigDecimal valor = decimal(campo);
                if (valor.signum() < 0) {
                    valor = BigDecimal.ZERO;
                }
                textoValor(campo, valor);
            }
        });
    }

    /**
     * On focus loss, an emission value shorter than 8 characters is replaced with the current date
     * and time. An entry/exit value shorter than 6 characters is cleared.
     */
    private void configurarDatasDaNfe() {
        configurarSelectAll(txDatahoraEmissao1);
        configurarSelectAll(txDataEntSaida1);
        if (txDatahoraEmissao1 != null) {
            txDatahoraEmissao1.focusedProperty().addListener((obs, antigo, focado) -> {
                if (!focado && texto(txDatahoraEmissao1).length() < 8) {
                    texto(txDatahoraEmissao1, FormatGeral.formatoDataHora(LocalDateTime.now()));
                }
            });
        }
        if (txDataEntSaida1 != null) {
            txDataEntSaida1.focusedProperty().addListener((obs, antigo, focado) -> {
                if (!focado && texto(txDataEntSaida1).length() < 6) {
                    texto(txDataEntSaida1, "");
                }
            });
        }
    }

    private void configurarCampoLimitadoAoPerderFoco(TextField campo, int tamanhoMaximo) {
        if (campo == null) {
            return;
        }
        configurarSelectAll(campo);
        campo.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                texto(campo, textoSimplesLimitado(texto(campo), tamanhoMaximo));
            }
        });
    }

    private void configurarTextoSimplesAoPerderFoco(TextField campo) {
        if (campo == null) {
            return;
        }
        campo.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                texto(campo, FabioUtil.textoSimples(texto(campo)));
            }
        });
    }

    private void configurarSomenteNumerosAoPerderFoco(TextField campo) {
        if (campo == null) {
            return;
        }
        campo.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                texto(campo, FabioUtil.soNumeros(texto(campo)));
            }
        });
    }

    /**
     * When the field reads ISENTO, tipo de contribuinte moves to index 1 and the field is reduced
     * to its digits, which leaves it empty.
     */
    private void configurarInscricaoEstadualDestinatario() {
        if (txInsEst2 == null) {
            return;
        }
        txInsEst2.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado && "ISENTO".equals(FabioUtil.textoSimples(texto(txInsEst2)))) {
                selecionarIndice(txTipoContribuinte2, 1);
                texto(txInsEst2, FabioUtil.soNumeros(texto(txInsEst2)));
            }
        });
    }

    /**
     * On focus loss, exactly 8 digits become "12345-678". Input with no digits clears the field.
     * Any other digit count is left as typed.
     */
    private void configurarCepDestinatario() {
        if (txCep2 == null) {
            return;
        }
        configurarSelectAll(txCep2);
        txCep2.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                String numeros = FabioUtil.soNumeros(texto(txCep2));
                if (numeros.length() == 8) {
                    texto(txCep2, numeros.substring(0, 5) + "-" + numeros.substring(5));
                } else if (numeros.isBlank()) {
                    texto(txCep2, "");
                }
            }
        });
    }

    /**
     * Only a blank payment value gets 0,00. Other text is left unformatted.
     */
    private void configurarValorPagamentoNfe() {
        if (jFormattedTextField5 == null) {
            return;
        }
        jFormattedTextField5.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado && texto(jFormattedTextField5).isBlank()) {
                textoValor(jFormattedTextField5, BigDecimal.ZERO);
            }
        });
    }

    /**
     * Both areas are cut to 2000 characters on focus loss, using the untrimmed text. The fisco
     * area also goes through FabioUtil.textoSimples before and after the cut; the contribuinte
     * area is only cut.
     */
    private void configurarAreaInformacoesNfe() {
        configurarSelectAll(txInfAdInteresseFisco);
        configurarSelectAll(txInfCompInterresseCont);
        consumirTab(txInfAdInteresseFisco);
        consumirTab(txInfCompInterresseCont);
        txInfAdInteresseFisco.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                String valor = limitarTexto(FabioUtil.textoSimples(textoCompleto(txInfAdInteresseFisco)), 2000);
                texto(txInfAdInteresseFisco, FabioUtil.textoSimples(valor));
            }
        });
        txInfCompInterresseCont.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                texto(txInfCompInterresseCont, limitarTexto(textoCompleto(txInfCompInterresseCont), 2000));
            }
        });
    }

    private void configurarSelectAll(TextArea campo) {
        if (campo != null) {
            campo.focusedProperty().addListener((obs, antigo, focado) -> {
                if (focado) {
                    campo.selectAll();
                }
            });
        }
    }

    /**
     * Uses an event filter so TAB is consumed before the TextArea handles it. This keeps tab
     * characters out of the text.
     */
    private void consumirTab(TextArea campo) {
        if (campo != null) {
            campo.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() == KeyCode.TAB) {
                    e.consume();
                }
            });
        }
    }

    /**
     * Null gives "". Text longer than tamanhoMaximo is cut to its first tamanhoMaximo characters.
     */
    private String limitarTexto(String texto, int tamanhoMaximo) {
        String valor = texto == null ? "" : texto;
        return valor.length() > tamanhoMaximo ? valor.substring(0, tamanhoMaximo) : valor;
    }

    private void texto(TextField campo, String texto) {
        if (campo != null) {
            campo.setText(texto == null ? "" : texto);
        }
    }

    /**
     * Returns the text trimmed. Use textoCompleto when leading or trailing spaces matter.
     */
    private String texto(TextField campo) {
        return campo != null && campo.getText() != null ? campo.getText().trim() : "";
    }

    private void texto(TextArea campo, String texto) {
        if (campo != null) {
            campo.setText(texto == null ? "" : texto);
        }
    }

    private String texto(TextArea campo) {
        return campo != null && campo.getText() != null ? campo.getText().trim() : "";
    }

    private String textoCompleto(TextArea campo) {
        return campo != null && campo.getText() != null ? campo.getText() : "";
    }

    /**
     * Removes everything except digits and '-' before parsing. For example, "R$ 1.234" becomes
     * 1234. Blank or a lone "-" gives 0.
     */
    private int inteiro(TextField campo) {
        String valor = texto(campo).replaceAll("[^0-9-]", "");
        return valor.isBlank() || "-".equals(valor) ? 0 : Integer.parseInt(valor);
    }

    private BigDecimal decimal(TextField campo) {
        return decimal(texto(campo));
    }

    /**
     * Static so somarColuna can use it. Blank input and text FormatGeral.parseDinheiro rejects
     * both give zero, so callers never see a parse error.
     */
    static BigDecimal decimal(String valor) {
        if (valor == null || valor.isBlank()) {
            return BigDecimal.ZERO;
        }
        try {
            return FormatGeral.parseDinheiro(valor);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private BigDecimal valorDecimal(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    private String valorTexto(String valor) {
        return valor == null ? "" : valor.trim();
    }

    private String valorOuPadrao(String valor, String padrao) {
        String texto = valorTexto(valor);
        return texto.isBlank() ? padrao : texto;
    }

    /**
     * Returns null when there is no product or the getter throws. This lets callers tell a missing
     * value apart from zero.
     */
    private BigDecimal valorDecimalProduto(ProdutoList produto, Function<ProdutoList, BigDecimal> getter) {
        if (produto == null) {
            return null;
        }
        try {
            return getter.apply(produto);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like valorDecimalProduto, but a missing value becomes zero, for sums.
     */
    private BigDecimal valorDecimalProdutoTotal(ProdutoList produto, Function<ProdutoList, BigDecimal> getter) {
        return valorDecimal(valorDecimalProduto(produto, getter));
    }

    private String valorTextoProduto(ProdutoList produto, Function<ProdutoList, String> getter) {
        if (produto == null) {
            return "";
        }
        try {
            String valor = getter.apply(produto);
            return valor == null ? "" : valor;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A missing value gives "", so an unknown rate never shows as "0%".
     */
    private String percentualProduto(ProdutoList produto, Function<ProdutoList, BigDecimal> getter) {
        BigDecimal valor = valorDecimalProduto(produto, getter);
        return valor == null ? "" : FormatGeral.formatoDecimalAte3(valor) + "%";
    }

    private void textoValor(TextField campo, BigDecimal valor) {
        texto(campo, FormatGeral.formatoDecimal2(valorDecimal(valor)));
    }

    private int linhas(TableView<?> tabela) {
        return tabela == null || tabela.getItems() == null ? 0 : tabela.getItems().size();
    }

    /**
     * Reads a cell from three row shapes, in this order: a List row, an Object[] row, or, for
     * other item types, the column's cell value. A row or column out of range gives "", as does a
     * null value.
     */
    @SuppressWarnings("unchecked")
    private String valorTabela(TableView<?> tabela, int linha, int coluna) {
        if (tabela == null || tabela.getItems() == null || linha < 0 || linha >= tabela.getItems().size()) {
            return "";
        }
        Object item = tabela.getItems().get(linha);
        if (item instanceof List<?> valores && coluna >= 0 && coluna < valores.size()) {
            Object valor = valores.get(coluna);
            return valor == null ? "" : valor.toString();
        }
        if (item instanceof Object[] valores && coluna >= 0 && coluna < valores.length) {
            Object valor = valores[coluna];
            return valor == null ? "" : valor.toString();
        }
        if (coluna < 0 || coluna >= tabela.getColumns().size()) {
            return "";
        }
        TableColumn<?, ?> coluna1 = tabela.getColumns().get(coluna);
        ObservableValue<?> observavel = ((TableColumn<Object, ?>) coluna1).getCellObservableValue(linha);
        Object valor = observavel == null ? null : observavel.getValue();
        return valor == null ? "" : valor.toString();
    }

    private static String valorLinha(List<String> linha, int coluna) {
        if (linha == null || coluna < 0 || coluna >= linha.size()) {
            return "";
        }
        String valor = linha.get(coluna);
        return valor == null ? "" : valor;
    }

    /**
     * Adds one column over all rows. Short rows, null rows and unparsable cells count as zero. For
     * example, cells "10,00", missing and "2,50" sum to 12.50. A null list gives zero.
     */
    static BigDecimal somarColuna(List<List<String>> linhas, int coluna) {
        BigDecimal total = BigDecimal.ZERO;
        if (linhas == null) {
            return total;
        }
        for (List<String> linha : linhas) {
            total = total.add(decimal(valorLinha(linha, coluna)));
        }
        return total;
    }

    private void focar(Node node) {
        if (node != null) {
            node.requestFocus();
        }
    }

    /**
     * Formats zero once and writes the same text into every field; null fields are skipped.
     */
    private void zerarValores(TextField... campos) {
        String zero = FormatGeral.formatoDecimal2(BigDecimal.ZERO);
        for (TextField campo : campos) {
            texto(campo, zero);
        }
    }

    @SuppressWarnings("unchecked")
    private void limparTabela(TableView<?> tabela) {
        if (tabela != null && tabela.getItems() != null) {
            ((TableView<Object>) tabela).getItems().clear();
        }
    }

    private void marcar(CheckBox checkBox, boolean selecionado) {
        if (checkBox != null) {
            checkBox.setSelected(selecionado);
        }
    }

    private void marcar(RadioButton radioButton, boolean selecionado) {
        if (radioButton != null) {
            radioButton.setSelected(selecionado);
        }
    }

    private void habilitar(Node node, boolean habilitado) {
        if (node != null) {
            node.setDisable(!habilitado);
        }
    }

    private void botao(Button botao, boolean habilitado) {
        if (botao != null) {
            botao.setDisable(!habilitado);
        }
    }

    /**
     * Left-pads with zeros: formatarNumero(7, 3) gives "007". Locale.ROOT keeps the digits ASCII
     * whatever the default locale is.
     */
    private static String formatarNumero(int numero, int casas) {
        return String.format(Locale.ROOT, "%0" + casas + "d", numero);
    }

    /**
     * Autorizada notes export with flag false; Cancelada and Carta de correção notes export with
     * flag true. Notes in any other situation are only listed in a message. Both messages can
     * appear together. An exception stops the loop, but files already written stay.
     */
    private void exportarSelecionadas() {
        List<NfeServidorLinha> selecionadas = notasSelecionadas();
        if (selecionadas.isEmpty()) {
            Alerta.mostrarAlerta(owner(), "Exportar", "Selecione ao menos uma nota na tabelaServidor.");
            return;
        }
        File destino = escolherDiretorioExportacao();
        if (destino == null) {
            return;
        }
        try {
            boolean exportou = false;
            StringBuilder mensagens = new StringBuilder();
            for (NfeServidorLinha nota : selecionadas) {
                String situacao = nota.getSituacao();
                if ("Autorizada".equals(situacao)) {
                    NfeDocumentoImpressao documento = nfeServidorDao.buscarDocumentoImpressao(nota.getIdNfe());
                    nfeDanfeService.exportarDocumento(documento, destino, false);
                    exportou = true;
                } else if ("Cancelada".equals(situacao) || "Carta de correção".equals(situacao)) {
                    NfeDocumentoImpressao documento = nfeServidorDao.buscarDocumentoImpressao(nota.getIdNfe());
                    nfeDanfeService.exportarDocumento(documento, destino, true);
                    exportou = true;
                } else {
                    mensagens.append("A nota Serie: ").append(nota.getSerie())
                            .append(" Numero: ").append(nota.getNumero())
                            .append(" Nao esta autorizada para uso\n");
                }
            }
            if (mensagens.length() > 0) {
                Alerta.mostrarInfo(owner(), "Exportar", mensagens.toString());
            }
            if (exportou) {
                Alerta.mostrarInfo(owner(), "Exportar", "Exportacao concluida");
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao exportar", e.getMessage());
        }
    }

    /**
     * Starts in the user's Desktop folder when it exists. Returns null if the dialog is cancelled.
     */
    private File escolherDiretorioExportacao() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Salvar como");
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (desktop.exists()) {
            directoryChooser.setInitialDirectory(desktop);
        }
        return directoryChooser.showDialog(owner());
    }

    /**
     * The note list is reloaded after printing. A failure at any step shows the error and skips
     * the reload.
     */
    private void imprimirNfeEdicao() {
        try {
            String chave = texto(txChave);
            if (chave.isBlank()) {
                Alerta.mostrarAlerta(owner(), "Imprimir NF-e", "Chave da NF-e não encontrada.");
                return;
            }
            int idNfe = nfeServidorDao.buscarIdPorChave(chave);
            NfeDocumentoImpressao documento = nfeServidorDao.buscarDocumentoImpressao(idNfe);
            nfeDanfeService.imprimirDanfe(stage(), "Impressao DANFE", documento.getXmlEnvio());
            carregarNotas();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao imprimir NF-e", e.getMessage());
        }
    }
}
