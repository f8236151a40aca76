package financeiro.nfc.controller;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import financeiro.nfc.dao.NfeServidorDao;
import financeiro.nfc.model.NfeSalvarDados;
import financeiro.nfc.model.NfeServidorLinha;
import financeiro.nfc.service.NfeXmlService;
import fiscal.nfe.HttpServicoNfe;
import fiscal.nfe.ListDadosEmitente;
import fiscal.nfe.ProdutoList;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;

public class NfcController {
    private HttpServicoNfe httpServico;

    private final NfeServidorDao nfeServidorDao = new NfeServidorDao();
    private final ObservableList<NfeServidorLinha> notasServidor = FXCollections.observableArrayList();
    private final ObservableList<ProdutoList> relacaoProduto = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoNotaRef = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoPagamento = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoDuplicata = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoReboque = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoVolume = FXCollections.observableArrayList();
    /**
     * A plain list rather than an observable one, so no table watches its changes.
     */
    private final List<List<String>> relacaoLacreVolume = new ArrayList<>();
    private FilteredList<NfeServidorLinha> notasServidorFiltradas;
    private Node placeholderCarregandoNotas;
    private Node placeholderSemNotas;

    /**
     * Edit state read by salvarNfeEdicao. It is empty until a note is prepared or loaded.
     */
    private String status = "";
    private int idNfeAtual = 0;
    private int cNF = 0;
    private String xmlAutorizado = "";

    @FXML
    private TabPane painelcorpo2;

    @FXML
    private TabPane jTabbedPane3;

    @FXML
    private DatePicker dataFiltro1;

    @FXML
    private DatePicker dataFiltro2;

    @FXML
    private Button jButton21;

    @FXML
    private ToggleButton jToggleButton1;

    @FXML
    private TableView<NfeServidorLinha> tabelaServidor;

    @FXML
    private TextField txStatus;

    @FXML
    private TextField txChave;

    @FXML
    private Button jButton9;

    @FXML
    private TextField txModelo1;

    @FXML
    private TextField txSerie1;

    @FXML
    private TextField txNumero1;

    @FXML
    private TextField txDatahoraEmissao1;

    @FXML
    private TextField txDataEntSaida1;

    @FXML
    private ComboBox<?> txTipoDocumento1;

    @FXML
    private ComboBox<?> txComsumidorFinal1;

    @FXML
    private TextField txNaturezaOp1;

    @FXML
    private ComboBox<?> txTipoAtendimento1;

    @FXML
    private ComboBox<?> txFinalidadeEmissao1;

    @FXML
    private ComboBox<?> txTipoAtendimento2;

    @FXML
    private ComboBox<?> txUF1;

    @FXML
    private ComboBox<?> txMunicipio1;

    @FXML
    private TableView<List<String>> tabelaNotaRef;

    @FXML
    private Button jButton7;

    @FXML
    private ComboBox<?> cbTipoDocumento;

    @FXML
    private TextField txCnpjCpfDest;

    @FXML
    private TextField txNomeDest;

    @FXML
    private ComboBox<?> txTipoContribuinte2;

    @FXML
    private TextField txInsEst2;

    @FXML
    private TextField txSuframa2;

    @FXML
    private TextField txIncMun2;

    @FXML
    private TextField txCep2;

    @FXML
    private TextField txLogradouro2;

    @FXML
    private TextField txNumero2;

    @FXML
    private TextField txComp2;

    @FXML
    private TextField txBairro2;

    @FXML
    private ComboBox<?> txUF2;

    @FXML
    private ComboBox<?> txMunicipio2;

    @FXML
    private TextField txTelefone2;

    @FXML
    private TextField txEmail2;

    @FXML
    private ComboBox<?> jComboBox4;

    @FXML
    private TableView<ProdutoList> tabelaProduto;

    @FXML
    private TextField txValorTotalNota1;

    @FXML
    private TextField qNota;

    @FXML
    private TextField qPagamento;

    @FXML
    private TextField qTroco;

    @FXML
    private TextField jFormattedTextField5;

    @FXML
    private TableView<List<String>> tabelaPagamento;

    @FXML
    private TableView<List<String>> tabelaPg;

    @FXML
    private TextField txNumeroFatura;

    @FXML
    private TextField txValorTotalNota2;

    @FXML
    private ComboBox<?> txModFrete5;

    @FXML
    private TextField txCpfCnpjTransp;

    @FXML
    private TextField txRazaoSocialTransp;

    @FXML
    private TextField txIETransp;

    @FXML
    private CheckBox cIsentoICMSTransp;

    @FXML
    private TextField txLogTransporte;

    @FXML
    private ComboBox<?> txUFTransp;

    @FXML
    private ComboBox<?> txMunicipioTransp;

    @FXML
    private CheckBox jCheckBox1;

    @FXML
    private TextField jFormattedTextField3;

    @FXML
    private TextField jFormattedTextField6;

    @FXML
    private TextField jFormattedTextField8;

    @FXML
    private CheckBox jCheckBox2;

    @FXML
    private RadioButton radio1;

    @FXML
    private TextField txPlaca;

    @FXML
    private RadioButton radio2;

    @FXML
    private TextField txBalsa;

    @FXML
    private RadioButton radio3;

    @FXML
    private TextField txVagao;

    /**
     * Builds both placeholders once. "No notes" is the default until a load begins.
     */
    private void prepararIndicadoresCarregamentoNotas() {
        ProgressIndicator indicador = new ProgressIndicator();
        indicador.setMaxSize(42, 42);
        Label mensagem = new Label("Carregando NF-e...");
        mensagem.getStyleClass().add("letra-secundaria-h2");
        VBox carregando = new VBox(10, indicador, mensagem);
        carregando.setAlignment(Pos.CENTER);
        placeholderCarregandoNotas = carregando;

        Label semNotas = new Label("Nenhuma NF-e encontrada no período.");
        semNotas.getStyleClass().add("letra-secundaria-h2");
        placeholderSemNotas = semNotas;
        tabelaServidor.setPlaceholder(placeholderSemNotas);
    }

    /**
     * While loading, the search button and both date pickers are disabled so a second search
     * cannot start. The table shows the loading placeholder instead of the empty one.
     */
    private void alterarEstadoCarregamentoNotas(boolean carregando) {
        jButton21.setDisable(carregando);
        jButton21.setText(carregando ? "Carregando..." : "Pesquisar");
        dataFiltro1.setDisable(carregando);
        dataFiltro2.setDisable(carregando);
        tabelaServidor.setPlaceholder(carregando ? placeholderCarregandoNotas : placeholderSemNotas);
    }

    private void aplicarFiltroTabelaServidor(String filtro) {
        // Filtering before the filtered list exists is a no-op.
        if (notasServidorFiltradas == null) {
            return;
        }

        // The filter is uppercased with Locale.ROOT, so the result does not depend on the default
        // locale. A null filter is treated as empty.
        String texto = filtro == null ? "" : filtro.trim().toUpperCase(Locale.ROOT);
        if (texto.isEmpty()) {
            notasServidorFiltradas.setPredicate(nota -> true);
            return;
        }

        // The text is trimmed and non-empty here, so the split never yields an empty term.
        String[] termos = texto.split("\\s+");
        notasServidorFiltradas.setPredicate(nota -> contemTermosNaOrdem(nota.textoFiltro(), termos));
    }

    /**
     * True when every term occurs in texto in the given order without overlapping, since each
     * search starts just past the end of the previous match. For the terms ["SILVA", "100"], "NF
     * 100 SILVA" fails and "SILVA NF 100" matches, and a repeated term such as "A A" needs two
     * separate occurrences. The comparison is case-sensitive.
     */
    private boolean contemTermosNaOrdem(String texto, String[] termos) {
        int indice = 0;
        for (String termo : termos) {
            int encontrado = texto.indexOf(termo, indice);
            if (encontrado < 0) {
                return false;
            }
            indice = encontrado + termo.length();
        }
        return true;
    }

    /**
     * Only rows currently in the table are changed, so rows hidden by the filter keep their
     * previous flag. The refresh redraws the cells so the new flag shows.
     */
    private void selecionarTodosRegistrosVisiveis() {
        boolean selecionado = jToggleButton1.isSelected();
        for (NfeServidorLinha nota : tabelaServidor.getItems()) {
            nota.setSelecionado(selecionado);
        }
        tabelaServidor.refresh();
    }

    /**
     * Reads the full list rather than the filtered one, so rows selected earlier and now hidden by
     * the filter are still returned.
     */
    private List<NfeServidorLinha> notasSelecionadas() {
        return notasServidor.stream()
                .filter(NfeServidorLinha::isSelecionado)
                .collect(Collectors.toList());
    }

    /**
     * The edit panel is prepared before the emitter check. If the check fails, the view goes back
     * to the server panel.
     */
    private void novaNfe() {
        exibirPainelEdicao();
        prepararNovaNfe();
        if (!verificarRequisitoEmitente()) {
            exibirPainelServidor(false);
        }
    }

    /**
     * A null row is ignored. The note is loaded only after the emitter data passes the check.
     */
    private void abrirNotaEdicao(NfeServidorLinha nota) {
        if (nota == null) {
            return;
        }

        exibirPainelEdicao();
        prepararNovaNfe();
        if (!verificarRequisitoEmitente()) {
            exibirPainelServidor(false);
            return;
        }

        carregarNotaEdicao(nota.getIdNfe(), false);
    }

    private void gerenciarNotas() {
        exibirPainelServidor(true);
    }

    /**
     * Drives the edit state held in status. "0" is a new note, saved with the next number after
     * the field check and then the duplicate check. "1" or "3" switches to editing ("-1"). "-1"
     * saves over the existing note. Any other status does nothing, and status becomes "1" only
     * when the save succeeds.
     */
    private void salvarNfeEdicao() {
        if ("0".equals(status)) {
            // Short-circuit order means the duplicate query runs only once the fields are valid.
            if (verificarRequisito() && verificarDuplicidadeSerialNum()) {
                if (salvarDadosServidor(true)) {
                    status = "1";
                    setarBotoesEdicao();
                }
            }
            return;
        }

        if ("1".equals(status) || "3".equals(status)) {
            status = "-1";
            jButton9.setText("Salvar");
            texto(txStatus, "Em edição");
            texto(txChave, "");
            // Series and number stay locked while editing. The note keeps its numbering, so this
            // path skips the duplicate check and saves without taking the next number.
            desabilitarTelaEdicao(true);
            habilitar(txSerie1, false);
            habilitar(txNumero1, false);
            setarTxTipo();
            return;
        }

        if ("-1".equals(status) && verificarRequisito()) {
            if (salvarDadosServidor(false)) {
                status = "1";
                texto(txStatus, "Pendente de envio");
                jButton9.setText("Editar");
                desabilitarTelaEdicao(false);
            }
        }
    }

    /**
     * A null emitter returns false without any alert. Every missing field adds a quoted name to
     * one combined message.
     */
    private boolean verificarRequisitoEmitente() {
        ListDadosEmitente dadosEmitente = obterDadosEmitente();
        if (dadosEmitente == null) {
            return false;
        }

        StringBuilder mensagem = new StringBuilder();
        // CNPJ/CPF requires at least 10 characters. The other fields only need to be non-empty.
        validarObrigatorio(mensagem, dadosEmitente.getCnpj(), "CNPJ/CPF", 10);
        validarObrigatorio(mensagem, dadosEmitente.getRazaoSocial(), "RazaoSocial", 1);
        validarObrigatorio(mensagem, dadosEmitente.getLogadouro(), "Logradouro", 1);
        validarObrigatorio(mensagem, dadosEmitente.getNumero(), "numero", 1);
        validarObrigatorio(mensagem, dadosEmitente.getBairro(), "Bairro", 1);
        validarObrigatorio(mensagem, dadosEmitente.getMunicipio(), "Municipio", 1);
        validarObrigatorio(mensagem, dadosEmitente.getUf(), "UF", 1);

        // Each missing field appends at least five characters, so any length above 2 means at
        // least one field failed.
        if (mensagem.length() > 2) {
            Alerta.mostrarAlerta(
                    owner(),
                    "Campos obrigatórios do emitente não foi preenchido",
                    "Acesse o menu Administrativo/Dados da empresa e preencha os campos\n" + mensagem
            );
            return false;
        }
        return true;
    }

    /**
     * A null value counts as missing. Each failure appends ` "campo";` to the message.
     */
    private void validarObrigatorio(StringBuilder mensagem, String valor, String campo, int tamanhoMinimo) {
        if (valor == null || valor.length() < tamanhoMinimo) {
            mensagem.append(" \"").append(campo).append("\";");
        }
    }

    /**
     * Saving may continue only when the DAO reports no note with this series and number. A query
     * exception also blocks the save.
     */
    private boolean verificarDuplicidadeSerialNum() {
        try {
            if (!nfeServidorDao.existeSerieNumero(inteiro(txSerie1), inteiro(txNumero1))) {
                return true;
            }
            Alerta.mostrarAlerta(owner(), "Duplicidade de registro", "Altere o campo \"número\"");
            selecionarAba(painelcorpo2, 0);
            focar(txNumero1);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao verificar duplicidade", e.getMessage());
        }
        return false;
    }

    /**
     * The checks run in order and stop at the first failure, which alerts and moves to the
     * matching tab. The tab indexes used here must match the layout of painelcorpo2.
     */
    private boolean verificarRequisito() {
        if (texto(txNomeDest).length() < 2) {
            return erroValidacao("O Campo \"Razão social/Nome\" não foi preenchido", 1, null, txNomeDest);
        }
        if (texto(txLogradouro2).length() < 2) {
            return erroValidacao("O Campo \"Logradouro\" não foi preenchido", 1, null, txLogradouro2);
        }
        if (texto(txBairro2).length() < 2) {
            return erroValidacao("O Campo \"Bairro\" não foi preenchido", 1, null, txBairro2);
        }
        // Contributor type index 0 makes the recipient's state registration mandatory.
        if (indiceSelecionado(txTipoContribuinte2) == 0 && texto(txInsEst2).length() < 2) {
            return erroValidacao("O Campo \"Inscrição Estadual\" não foi preenchido", 1, null, txInsEst2);
        }
        // The carrier's state registration is required unless it is marked exempt.
        if (!cIsentoICMSTransp.isSelected() && texto(txIETransp).length() < 2) {
            return erroValidacao("O Campo \"Inscrição Estadual\" não foi preenchido", 4, null, txIETransp);
        }
        if (linhas(tabelaProduto) == 0) {
            return erroValidacao("Nenhum produto foi add na nota fiscal", 2, null, null);
        }
        // Payments are only checked when at least one exists. The paid and change fields are
        // updated even if the check then fails.
        if (linhas(tabelaPagamento) != 0) {
            BigDecimal totalNota = decimal(qNota);
            BigDecimal totalPagamentos = somarColuna(relacaoPagamento, 1);
            BigDecimal troco = calcularTroco(totalNota, totalPagamentos);
            BigDecimal pagamentoLiquido = totalPagamentos.subtract(troco);
            textoValor(qPagamento, totalPagamentos);
            textoValor(qTroco, troco);

            // Payments minus change must equal the note total exactly. For example, a 100.00 note
            // paid with 120.00 and 20.00 change passes. compareTo ignores scale, so 100.0 equals
            // 100.00.
            if (totalNota.compareTo(pagamentoLiquido) != 0) {
                String mensagem = "Divergência na Forma de Pagamento.\n"
                        + "Total da nota: " + FormatGeral.formatoDinheiro(totalNota) + "\n"
                        + "Pagamentos adicionados: " + FormatGeral.formatoDinheiro(totalPagamentos) + "\n"
                        + "Diferença: " + FormatGeral.formatoDinheiro(totalNota.subtract(pagamentoLiquido).abs());
                return erroValidacao(mensagem, 3, null, jFormattedTextField5);
            }
        }
        if (jCheckBox1.isSelected()) {
            if (texto(jFormattedTextField3).length() < 2) {
                return erroValidacao("O Campo \"Base de calculo\" não foi preenchido", 4, jTabbedPane3, jFormattedTextField3);
            }
            if (texto(jFormattedTextField6).length() < 2) {
                return erroValidacao("O Campo \"Base de calculo\" não foi preenchido", 4, jTabbedPane3, jFormattedTextField6);
            }
            if (texto(jFormattedTextField8).length() < 2) {
                return erroValidacao("O Campo \"Base de calculo\" não foi preenchido", 4, jTabbedPane3, jFormattedTextField8);
            }
        }
        if (jCheckBox2.isSelected()) {
            if (radio1.isSelected() && texto(txPlaca).length() < 2) {
                return erroValidacao("O Campo \"Placa\" não foi preenchido", 4, jTabbedPane3, 2, txPlaca);
            }
            if (radio2.isSelected() && texto(txBalsa).length() < 2) {
                return erroValidacao("O Campo \"Identificação da balsa\" não foi preenchido", 4, jTabbedPane3, 2, txBalsa);
            }
            if (radio3.isSelected() && texto(txVagao).length() < 2) {
                return erroValidacao("O Campo \"Identificação do vagão\" não foi preenchido", 4, jTabbedPane3, 2, txVagao);
            }
        }
        // Finalidade index 3 requires at least one referenced note.
        if (indiceSelecionado(txFinalidadeEmissao1) == 3 && linhas(tabelaNotaRef) == 0) {
            return erroValidacao("Deve ser preenchida a nota referenciada", 0, null, jButton7);
        }
        // Installment values in column 2 must add up exactly to the invoice total. This is skipped
        // when there are no installments.
        if (linhas(tabelaPg) != 0) {
            BigDecimal valorParcelas = BigDecimal.ZERO;
            for (int i = 0; i < linhas(tabelaPg); i++) {
                valorParcelas = valorParcelas.add(decimal(valorTabela(tabelaPg, i, 2)));
            }
            if (decimal(txValorTotalNota2).compareTo(valorParcelas) != 0) {
                return erroValidacao("Valor das parcelas Duplicatas diferente \"VALOR TOTAL DA NOTA\"", 6, null, null);
            }
        }

        return true;
    }

    /**
     * Defaults the inner tab to index 1.
     */
    private boolean erroValidacao(String mensagem, int abaPrincipal, TabPane abaInterna, Node foco) {
        return erroValidacao(mensagem, abaPrincipal, abaInterna, 1, foco);
    }

    /**
     * Always returns false, so callers can `return` it directly.
     */
    private boolean erroValidacao(String mensagem, int abaPrincipal, TabPane abaInterna, int indiceAbaInterna, Node foco) {
        Alerta.mostrarAlerta(owner(), "Atenção", mensagem);
        selecionarAba(painelcorpo2, abaPrincipal);
        if (abaInterna != null) {
            selecionarAba(abaInterna, indiceAbaInterna);
        }
        focar(foco);
        return false;
    }

    /**
     * Returns false and shows the error on any exception, leaving idNfeAtual and xmlAutorizado
     * unchanged, so callers do not advance status.
     */
    private boolean salvarDadosServidor(boolean proximoNumero) {
        try {
            // Must run before the data is assembled, since the assembly reads the form fields.
            colocarIBSCampo();
            NfeSalvarDados dados = montarDadosSalvar();
            httpServico = criarHttpServicoNfe();

            // The XML is generated before persisting because it supplies the numeric code. That
            // code and the XML overwrite the values montarDadosSalvar put into dados.
            NfeXmlService.Resultado xmlGerado = new NfeXmlService().gerar(dados, httpServico);
            cNF = xmlGerado.getCodigoNumerico();
            dados.put("codigo_numerico", cNF);
            dados.put("xml_envio", xmlGerado.getXmlEnvio());

            int idSalvo = nfeServidorDao.salvarDadosServidor(dados, proximoNumero);
            // These are assigned only after the DAO save returns.
            idNfeAtual = idSalvo;
            xmlAutorizado = dados.texto("xml_envio");
            return true;
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Salvar NF-e", "ERRO: " + e.getMessage());
            return false;
        }
    }

    /**
     * Holds the current form state together with the previous cNF and XML. The save replaces the
     * cNF and XML once the new XML is generated.
     */
    private NfeSalvarDados montarDadosSalvar() {
        NfeSalvarDados dados = new NfeSalvarDados();
        dados.put("modelo", texto(txModelo1));
        dados.put("serie", inteiro(txSerie1));
        dados.put("numero", inteiro(txNumero1));
        dados.put("codigo_numerico", cNF);
        dados.put("datahora_emissao", texto(txDatahoraEmissao1));
        dados.put("tipo_documento", indiceSelecionado(txTipoDocumento1));
        dados.put("data_ent_sai", texto(txDataEntSaida1));
        dados.put("finalidade_emissao", indiceSelecionado(txFinalidadeEmissao1));
        dados.put("consumidor_final", indiceSelecionado(txComsumidorFinal1));
        dados.put("tipo_atendimento", indiceSelecionado(txTipoAtendimento1));
        dados.put("natureza", texto(txNaturezaOp1));
        dados.put("uf", valorCombo(txUF1));
        dados.put("municipio_ocorrencia", valorCombo(txMunicipio1));
        dados.put("valor_total_nota", decimal(txValorTotalNota1));
        dados.put("intermediador", valorCombo(txTipoAtendimento2));

        dados.put("dest_tipo_documento", indiceSelecionado(cbTipoDocumento));
        dados.put("dest_cnpj", texto(txCnpjCpfDest));
        dados.put("dest_nome", texto(txNomeDest));
        dados.put("dest_tipo_contribuinte", indiceSelecionado(txTipoContribuinte2));
        dados.put("dest_ie", texto(txInsEst2));
        dados.put("dest_suframa", texto(txSuframa2));
        dados.put("dest_im", texto(txIncMun2));
        dados.put("dest_logradouro", texto(txLogradouro2));
        dados.put("dest_numero", texto(txNumero2));
        dados.put("dest_complemento", texto(txComp2));
        dados.put("dest_bairro", texto(txBairro2));
        dados.put("dest_uf", valorCombo(txUF2));
        dados.put("dest_municipio", valorCombo(txMunicipio2));
        dados.put("dest_pais", valorCombo(jComboBox4));
        dados.put("dest_cep", texto(txCep2));
        dados.put("dest_telefone", texto(txTelefone2));
        dados.put("dest_email", texto(txEmail2));

        dados.put("inf_fisco", texto(txInfAdInteresseFisco));
        dados.put("inf_contribuinte", texto(txInfCompInterresseCont));

        dados.put("trans_modalidade", indiceSelecionado(txModFrete5));
        dados.put("trans_cnpj", texto(txCpfCnpjTransp));
        dados.put("trans_nome", texto(txRazaoSocialTransp));
        dados.put("trans_ie", texto(txIETransp));
        // These checkbox fields are null-checked and stored as false when absent.
        dados.put("trans_isento_icms", cIsentoICMSTransp != null && cIsentoICMSTransp.isSelected());
        dados.put("trans_logradouro", texto(txLogTransporte));
        dados.put("trans_uf_transportador", valorCombo(txUFTransp));
        dados.put("trans_municipio_transportador", valorCombo(txMunicipioTransp));
        dados.put("trans_retencao_icms", jCheckBox1 != null && jCheckBox1.isSelected());
        dados.put("trans_bc", texto(jFormattedTextField3));
        dados.put("trans_aliquota", texto(jFormattedTextField6));
        dados.put("trans_valor_servico", texto(jFormattedTextField8));
        dados.put("trans_uf_retencao", valorCombo(txUF6));
        dados.put("trans_municipio", valorCombo(txMunicipio6));
        dados.put("trans_cfop", valorCombo(jComboBox9));
        dados.put("trans_icms_retido", texto(jFormattedTextField9));
        dados.put("trans_informar", jCheckBox2 != null && jCheckBox2.isSelected());
        dados.put("trans_placa", texto(txPlaca));
        dados.put("trans_uf_veiculo", valorCombo(txUF8));
        dados.put("trans_rntc", texto(txRNTC));
        dados.put("trans_index", indiceTransporte());
        dados.put("trans_balsa", texto(txBalsa));
        dados.put("trans_vagao", texto(txVagao));

        dados.put("fatura_numero", texto(txNumeroFatura));
        dados.put("pag_troco", decimal(qTroco));
        dados.put("xml_envio", xmlAutorizado);

        // The emitter address is updated before it is attached to the data being saved.
        ListDadosEmitente emitente = obterDadosEmitente();
        atualizarEnderecoNotaSalvar(emitente);
        dados.setListEndereco(emitente);

        // The products get a new list, but the ProdutoList objects in it are the same ones the
        // table holds.
        dados.setProdutos(new ArrayList<>(relacaoProduto));
        dados.setNotasReferenciadas(copiarLinhas(relacaoNotaRef));
        dados.setPagamentos(copiarLinhas(relacaoPagamento));
        dados.setDuplicatas(copiarLinhas(relacaoDuplicata));
        dados.setReboques(copiarLinhas(relacaoReboque));
        dados.setVolumes(copiarLinhas(relacaoVolume));
        dados.setLacresVolumes(copiarLinhas(relacaoLacreVolume));
        return dados;
    }

}
