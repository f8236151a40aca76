package financeiro.nfc.controller;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import cadastro.clientepf.model.IEClientePF;
import cadastro.informarcliente.controller.InformarClienteController;
import cadastro.informarcliente.model.InformaCliente;
import cadastro.informarcliente.model.ModoInformarCliente;
import cadastro.informarcliente.model.TipoCliente;
import cadastro.informarcliente.model.TipoPesquisa;

import conexao.ConexaoBD;
import fiscal.nfe.ListDadosEmitente;
import fiscal.nfe.ProdutoList;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Function;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class NfcController {
    // ===============================================================================================================
    // Estado geral
    private final ObservableList<ProdutoList> relacaoProduto = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoPagamento = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoDuplicata = FXCollections.observableArrayList();
    private final List<List<String>> relacaoLacreVolume = new ArrayList<>();
    private String status = "";
    private int idNfeAtual = 0;
    private int cNF = 0;
    private String xmlAutorizado = "";

    // ===============================================================================================================
    // FXML
    @FXML
    private TabPane painelcorpo2;

    @FXML
    private TabPane jTabbedPane1;

    @FXML
    private TabPane jTabbedPane2;

    @FXML
    private TabPane jTabbedPane3;

    @FXML
    private TabPane jTabbedPane4;

    @FXML
    private TextField txStatus;

    @FXML
    private TextField txNumeroCopia;

    @FXML
    private TextField txChave;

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
    private TextField txNaturezaOp1;

    @FXML
    private ComboBox<?> txTipoAtendimento1;

    @FXML
    private ComboBox<?> txFinalidadeEmissao1;

    @FXML
    private ComboBox<?> txTipoAtendimento2;

    @FXML
    private TableView<List<String>> tabelaNotaRef;

    @FXML
    private TableView<List<String>> tabelaEvento;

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
    private TextField txTelefone2;

    @FXML
    private TextField txEmail2;

    @FXML
    private ComboBox<?> jComboBox4;

    @FXML
    private CheckBox bLocalRetirada;

    @FXML
    private CheckBox bLocalEntrega;

    @FXML
    private TextField txProd3;

    @FXML
    private TableView<ProdutoList> tabelaProduto;

    @FXML
    private TextField txValorTotalNota1;

    @FXML
    private TextField txTotalDoTrib3;

    @FXML
    private TextField txBaseDeCal3;

    @FXML
    private TextField txTotalICMS3;

    @FXML
    private TextField txBCICMSST3;

    @FXML
    private TextField txTotalICMSST3;

    @FXML
    private TextField txTotalProdutoServ3;

    @FXML
    private TextField txTotalFrete3;

    @FXML
    private TextField txTotalICMSPartilha3;

    @FXML
    private TextField txTotalICMSDest3;

    @FXML
    private TextField txTotalII3;

    @FXML
    private TextField txTotalIPI3;

    @FXML
    private TextField txPIS3;

    @FXML
    private TextField txCOFINS3;

    @FXML
    private TextField txTotalSeguro3;

    @FXML
    private TextField txTotalDesconto3;

    @FXML
    private TextField txOutrasDespesas3;

    @FXML
    private TextField txTotalICMSDesconerado3;

    @FXML
    private TextField txTotalICMSFCP3;

    @FXML
    private TextField txTotalNota3;

    @FXML
    private TextField txValorRetidoPIS;

    @FXML
    private TextField txRetidoCOFINS3;

    @FXML
    private TextField txValorRetidoCSLL3;

    @FXML
    private TextField txBaseCalculoIRRF3;

    @FXML
    private TextField txValorRetidoIRRF3;

    @FXML
    private TextField txBCRetencaoPrevSocial3;

    @FXML
    private TextField txRetencaoPrevSocial3;

    @FXML
    private ComboBox<?> jComboBox1;

    @FXML
    private TextField qNota;

    @FXML
    private TextField qPagamento;

    @FXML
    private TextField qTroco;

    @FXML
    private TextField jFormattedTextField5;

    @FXML
    private ComboBox<?> jComboBox2;

    @FXML
    private ComboBox<?> jComboBox3;

    @FXML
    private TextField jTextField1;

    @FXML
    private TextField jTextField2;

    @FXML
    private TableView<List<String>> tabelaPagamento;

    @FXML
    private TableView<List<String>> tabelaPg;

    @FXML
    private TextField txValor;

    @FXML
    private DatePicker txDataVencimento;

    @FXML
    private ComboBox<?> txModFrete5;

    @FXML
    private ComboBox<?> jComboBox9;

    @FXML
    private TextField txVagao;

    // ===============================================================================================================
    // Pagamento, cobrança, duplicatas, formas e datas auxiliares

    private boolean addPagamento() {
        // Zero or negative amounts are rejected before any prompt is shown.
        BigDecimal valorPagamento = decimal(jFormattedTextField5);
        if (valorPagamento.compareTo(BigDecimal.ZERO) <= 0) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Erro, valor informado");
            return false;
        }

        String outros = "";
        // Index 15 asks for a free description. If the prompt is cancelled or the trimmed text is
        // shorter than two characters, no row is added and false is returned without an alert.
        if (indiceSelecionado(jComboBox1) == 15) {
            outros = Alerta.pedirTexto(owner(), "Outros", null, "Discrimine o tipo de operação", "");
            if (outros == null) {
                return false;
            }
            outros = outros.toUpperCase(Locale.ROOT).trim();
            if (outros.length() < 2) {
                return false;
            }
        }

        List<String> linha = new ArrayList<>();
        linha.add(valorCombo(jComboBox1));
        linha.add(FormatGeral.formatoDinheiro(valorPagamento));
        // For combo indices 2 and 3, the four middle columns come from jComboBox2, jComboBox3 and
        // the digits-only text of jTextField1 and jTextField2. Every other index leaves them blank
        // and keeps only the "Outros" text. Each row always has seven columns, with the formatted
        // value in column 1.
        if (indiceSelecionado(jComboBox1) != 2 && indiceSelecionado(jComboBox1) != 3) {
            linha.add("");
            linha.add("");
            linha.add("");
            linha.add("");
            linha.add(outros);
        } else {
            linha.add(valorCombo(jComboBox2));
            linha.add(valorCombo(jComboBox3));
            linha.add(FabioUtil.soNumeros(texto(jTextField1)));
            linha.add(FabioUtil.soNumeros(texto(jTextField2)));
            linha.add("");
        }
        relacaoPagamento.add(linha);
        recalcularPagamento();
        // The input goes back to zero only after a successful add, so a rejected value stays on
        // screen for correction.
        textoValor(jFormattedTextField5, BigDecimal.ZERO);
        return true;
    }

    private void deletarPagamentoSelecionado() {
        int row = tabelaPagamento.getSelectionModel().getSelectedIndex();
        // A selected index of -1 (nothing selected) falls into the alert branch. The totals are
        // recalculated only after a real removal.
        if (row >= 0 && row < relacaoPagamento.size()) {
            relacaoPagamento.remove(row);
            recalcularPagamento();
        } else {
            Alerta.mostrarAlerta(owner(), "Atenção", "Selecione um pagamento para deletar.");
        }
    }

    private void deletarDuplicataSelecionada() {
        int row = tabelaPg.getSelectionModel().getSelectedIndex();
        // After a removal the remaining installments are renumbered from 001, so numbers stay
        // consecutive.
        if (row >= 0 && row < relacaoDuplicata.size()) {
            relacaoDuplicata.remove(row);
            renumerarDuplicatas();
        } else {
            Alerta.mostrarAlerta(owner(), "Atenção", "Selecione uma duplicata para deletar.");
        }
    }

    /**
     * Rows are copied and padded to at least three columns so set(0, ...) cannot go out of bounds.
     * The copy is written back with set, which makes the observable list report the change.
     */
    private void renumerarDuplicatas() {
        for (int i = 0; i < relacaoDuplicata.size(); i++) {
            List<String> linha = new ArrayList<>(relacaoDuplicata.get(i));
            while (linha.size() < 3) {
                linha.add("");
            }
            linha.set(0, numeroParcela(i + 1));
            relacaoDuplicata.set(i, linha);
        }
    }

    /**
     * Column 1 holds the value already formatted as money, so somarColuna works on those formatted
     * strings. The paid total is updated before calculoPagamento compares it with the note total
     * in qNota.
     */
    private void recalcularPagamento() {
        textoValor(qPagamento, somarColuna(relacaoPagamento, 1));
        calculoPagamento(decimal(qNota));
    }

    /**
     * Pads the installment number to three characters: 1 becomes "001", 12 becomes "012".
     * Three-digit numbers still receive one zero, so 123 becomes "0123".
     */
    private String numeroParcela(int numero) {
        String texto = String.valueOf(numero);
        if (texto.length() == 1) {
            return "00" + texto;
        }
        return "0" + texto;
    }

    /**
     * Falls back to today when the picker is missing or empty.
     */
    private LocalDate dataDuplicataSelecionada() {
        if (txDataVencimento != null && txDataVencimento.getValue() != null) {
            return txDataVencimento.getValue();
        }
        return LocalDate.now();
    }

    private void setDataVencimentoHoje() {
        if (txDataVencimento != null) {
            txDataVencimento.setValue(LocalDate.now());
        }
    }

    // ===============================================================================================================
    // Tela principal da NF-e, cabeçalho, números e identificação

    private BigDecimal somaProduto(Function<ProdutoList, BigDecimal> getter) {
        BigDecimal total = BigDecimal.ZERO;
        for (ProdutoList produto : relacaoProduto) {
            total = total.add(valorDecimalProdutoTotal(produto, getter));
        }
        return total;
    }

    private void prepararNovaNfe() {
        status = "0";
        // Random code of eight digits. nextInt(89999999) gives 0 to 89999998, so adding 10000000
        // gives 10000000 to 99999998 and the value never drops below eight digits.
        cNF = new Random().nextInt(89999999) + 10000000;
        // Series and number are read before the form is cleared. Only the values returned here
        // fill the series, number and copy fields below.
        int[] serieNumero = buscarSerieNumeroPadrao();

        // Clearing must come before applying the emitter defaults. limparEdicaoNfe unchecks
        // retirada and entrega, and aplicarDadosEmitentePadrao then sets them from the emitter
        // data; the reverse order would lose those defaults.
        limparEdicaoNfe();
        aplicarDadosEmitentePadrao();

        // Model is fixed at "55". The series is padded to 3 digits and the number to 9; the copy
        // field repeats the same number.
        texto(txModelo1, "55");
        texto(txSerie1, formatarNumero(serieNumero[0], 3));
        texto(txNumero1, formatarNumero(serieNumero[1], 9));
        texto(txNumeroCopia, formatarNumero(serieNumero[1], 9));
        texto(txDatahoraEmissao1, FormatGeral.formatoDataHora(LocalDateTime.now()));
        carregarMarketingIntermediadores();

        selecionarIndice(txTipoDocumento1, 1);
        selecionarIndice(txTipoAtendimento1, 0);
        selecionarIndice(txFinalidadeEmissao1, 0);
        selecionarIndice(txTipoAtendimento2, 0);
        selecionarIndice(cbTipoDocumento, 0);
        selecionarIndice(txTipoContribuinte2, 0);
        selecionarIndice(jComboBox4, 0);
        selecionarIndice(txModFrete5, 3);
        selecionarIndice(jComboBox1, 0);
        selecionarIndice(jComboBox2, 1);
        selecionarIndice(jComboBox3, 0);
        selecionarIndice(jComboBox9, 0);
        // limparEdicaoNfe leaves the due date null, and it is set to today here.
        setDataVencimentoHoje();

        selecionarAba(painelcorpo2, 0);
        selecionarAba(jTabbedPane1, 0);
        selecionarAba(jTabbedPane2, 0);
        selecionarAba(jTabbedPane3, 0);
        selecionarAba(jTabbedPane4, 0);

        setarBotoesEdicao();
        aplicarBloqueiosCondicionaisTransporte();
    }

    private void limparEdicaoNfe() {
        idNfeAtual = 0;
        xmlAutorizado = "";
        texto(txStatus, "");
        texto(txChave, "");
        texto(txDataEntSaida1, "");
        texto(txNaturezaOp1, "");
        texto(txCnpjCpfDest, "");
        texto(txNomeDest, "");
        texto(txInsEst2, "");
        texto(txSuframa2, "");
        texto(txIncMun2, "");
        texto(txCep2, "");
        texto(txLogradouro2, "");
        texto(txNumero2, "");
        texto(txComp2, "");
        texto(txBairro2, "");
        texto(txTelefone2, "");
        texto(txEmail2, "");
        texto(txProd3, "");
        texto(txCpfCnpjTransp, "");
        texto(txRazaoSocialTransp, "");
        texto(txIETransp, "");
        texto(txLogTransporte, "");
        texto(jFormattedTextField3, "");
        texto(jFormattedTextField6, "");
        texto(jFormattedTextField8, "");
        texto(jFormattedTextField9, "");
        texto(txPlaca, "");
        texto(txRNTC, "");
        texto(txPlaca1, "");
        texto(txRNTC1, "");
        texto(txBalsa, "");
        texto(txVagao, "");
        texto(txQuantidade, "");
        texto(txEspecie, "");
        texto(txMarca, "");
        texto(txNumeracao, "");
        texto(txPesoLiquido, "");
        texto(txPesoBruto, "");
        texto(txNumeroFatura, "");
        texto(txValor, "");
        // The payment amount starts at "0,00" rather than blank, unlike the other text fields.
        texto(jFormattedTextField5, "0,00");
        texto(jTextField1, "");
        texto(jTextField2, "");
        texto(txInfAdInteresseFisco, "");
        texto(txInfCompInterresseCont, "");

        zerarValores(
                txValorTotalNota1, txTotalDoTrib3, txBaseDeCal3, txTotalICMS3, txBCICMSST3, txTotalICMSST3,
                txTotalProdutoServ3, txTotalFrete3, txTotalICMSPartilha3, txTotalICMSDest3, txTotalII3, txTotalIPI3,
                txPIS3, txCOFINS3, txTotalSeguro3, txTotalDesconto3, txOutrasDespesas3, txTotalICMSDesconerado3,
                txTotalICMSFCP3, txTotalNota3, txValorRetidoPIS, txRetidoCOFINS3, txValorRetidoCSLL3,
                txBaseCalculoIRRF3, txValorRetidoIRRF3, txBCRetencaoPrevSocial3, txRetencaoPrevSocial3,
                qNota, qPagamento, qTroco, txValorTotalNota2
        );

        limparTabela(tabelaNotaRef);
        limparTabela(tabelaEvento);
        limparTabela(tabelaProduto);
        limparTabela(tabelaPagamento);
        limparTabela(tabelaPg);
        limparTabela(tabelaReboque);
        limparTabela(tabelaVolume);

        // This list has no table of its own, so it is cleared directly.
        relacaoLacreVolume.clear();

        if (txDataVencimento != null) {
            txDataVencimento.setValue(null);
        }
        marcar(bLocalRetirada, false);
        marcar(bLocalEntrega, false);

        marcar(cIsentoICMSTransp, true);
        marcar(jCheckBox1, false);
        marcar(jCheckBox2, false);
        marcar(radio1, true);
        marcar(radio2, false);
        marcar(radio3, false);
    }

    private void aplicarDadosEmitentePadrao() {
        ListDadosEmitente dadosEmitente = obterDadosEmitente();
        // With no emitter data, the UF, municipality and pickup/delivery checkboxes keep their
        // cleared state.
        if (dadosEmitente == null) {
            return;
        }

        dadosEmitente.zerarEntrega();
        String uf = dadosEmitente.getUf();
        String municipio = dadosEmitente.getMunicipio();

        // The emitter UF is copied into four UF combos; only the first one drives
        // carregarMunicipios.
        selecionarValor(txUF1, uf);
        selecionarValor(txUF2, uf);
        selecionarValor(txUFTransp, uf);
        selecionarValor(txUF6, uf);

        carregarMunicipios(uf, municipio);
        marcar(bLocalRetirada, dadosEmitente.isRetirada());
        marcar(bLocalEntrega, dadosEmitente.isEntrega());
    }

    private void pesquisarDestinatarioPorNome() {
        try {
            JanelaAuxiliar janela = new JanelaAuxiliar(stage());
            InformarClienteController controller = janela.showComPerfilTelaPrincipal(
                    "Informar Cliente",
                    "/fxml/main/informarcliente.fxml",
                    c -> {
                        c.pegarStageJanelaPrincipal(janela, owner());
                        c.setTipoPesquisa(TipoPesquisa.CLIENTE_FORNECEDOR);
                        c.setModo(ModoInformarCliente.INFORMAR_CLIENTE);
                    }
            );

            InformaCliente cliente = controller.getCliente();
            // Closing the dialog without choosing a client leaves the current recipient untouched.
            if (cliente == null || cliente.getIdCliente() == null) {
                return;
            }

            carregarDestinatario(cliente);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao pesquisar cliente", e.getMessage());
        }
    }

    private void carregarDestinatario(InformaCliente cliente) {
        TipoCliente tipoCliente = cliente.getTipo();
        if (tipoCliente == null) {
            return;
        }

        // The same SQL is reused for the IE address path, so it must keep exactly one parameter,
        // the client id.
        String sqlCliente = sqlClienteDestinatario(tipoCliente);
        executarSqlDestinatario(sqlCliente, cliente.getIdCliente(), tipoCliente);
        // Only individual clients get the extra IE step, which may replace the address after the
        // main data has loaded.
        if (tipoCliente == TipoCliente.CLIENTE_PF) {
            clienteComIE(cliente.getIdCliente(), sqlCliente);
        }
    }

    private void executarSqlDestinatario(String sqlCliente, int idCliente, TipoCliente tipoCliente) {
        try (Connection conexaoBD = new ConexaoBD().conexao_2;
             PreparedStatement ps = conexaoBD.prepareStatement(sqlCliente)) {
            ps.setInt(1, idCliente);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Column names are read as the aliases produced by sqlClienteDestinatario.
                    // Every variant must expose nome, cpf, logadouro, ie, im, consumidorfinal and
                    // contribuinte under these names.
                    setDestinatario(rs.getString("nome"), rs.getString("cpf"), rs.getString("logadouro"), rs.getString("numero"), rs.getString("complemento"), rs.getString("bairro"), rs.getString("cidade"), rs.getString("uf"), rs.getString("cep"), rs.getString("tel1"), rs.getString("email"), rs.getString("ie"), rs.getString("im"), rs.getInt("consumidorfinal"), rs.getInt("contribuinte"), tipoCliente == TipoCliente.CLIENTE_PF);
                }
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao carregar destinatario", e.getMessage());
        }
    }

    private void clienteComIE(int idCliente, String sqlCliente) {
        // The dialog opens only when at least one row exists in tbl_clientepf_ie for this client.
        if (!clientePossuiIE(idCliente)) {
            return;
        }

        try {
            JanelaAuxiliar janela = new JanelaAuxiliar(stage());
            janela.show("Inscricao Estadual", "/fxml/cadastro/cliente/inscricaoEstadual.fxml", c -> {
                c.iniciarComCliente(idCliente);
                // Runs when an IE is chosen in the dialog. It reloads the client and overwrites
                // the recipient with that IE's address.
                c.setExecutar(ie -> {
                    aplicarEnderecoIEClientePf(sqlCliente, idCliente, ie);
                });
            });
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao abrir Inscricao Estadual", e.getMessage());
        }
    }

    private boolean clientePossuiIE(int idCliente) {
        try (Connection conexaoBD = new ConexaoBD().conexao_2;
             PreparedStatement ps = conexaoBD.prepareStatement("SELECT 1 FROM tbl_clientepf_ie WHERE id_clientepf = ?")) {
            ps.setInt(1, idCliente);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            // On a query error the alert is shown and false is returned, so the recipient keeps
            // the address from the main registration.
            Alerta.mostrarAlerta(owner(), "Erro ao consultar Inscricao Estadual", e.getMessage());
            return false;
        }
    }

    private void aplicarEnderecoIEClientePf(String sqlCliente, int idCliente, IEClientePF ieCliente) {
        if (ieCliente == null) {
            return;
        }

        try (Connection conexaoBD = new ConexaoBD().conexao_2;
             PreparedStatement ps = conexaoBD.prepareStatement(sqlCliente)) {
            ps.setInt(1, idCliente);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Name, document, phone, email and IM come from the client row. Address, UF,
                    // CEP and IE come from the chosen IE record, and clientePf is always true
                    // here.
                    setDestinatario(
                            rs.getString("nome"),
                            rs.getString("cpf"),
                            ieCliente.getLogradouro(),
                            ieCliente.getNumero(),
                            ieCliente.getComplemento(),
                            ieCliente.getBairro(),
                            ieCliente.getCidade(),
                            ieCliente.getUf(),
                            ieCliente.getCep(),
                            rs.getString("tel1"),
                            rs.getString("email"),
                            ieCliente.getIe(),
                            rs.getString("im"),
                            rs.getInt("consumidorfinal"),
                            rs.getInt("contribuinte"),
                            true
                    );
                }
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao carregar Inscricao Estadual", e.getMessage());
        }
    }

    private String sqlClienteDestinatario(TipoCliente tipoCliente) {
        // Suppliers get fixed consumidorfinal 1 and contribuinte 2. Legal-entity clients read both
        // from their table.
        if (tipoCliente == TipoCliente.FORNECEDOR) {
            return """
                    select
                    rsocial as nome,
                    cnpj as cpf,
                    logadouro,
                    bairro,
                    cidade,
                    uf,
                    cep,
                    tel1,
                    email,
                    numero,
                    complemento,
                    ie,
                    im,
                    1 as consumidorfinal,
                    2 as contribuinte from tbl_fornecedorpj where id_fornecedorpj = ?""";
        } else if (tipoCliente == TipoCliente.CLIENTE_PJ) {
            return """
                    select
                    rsocial as nome,
                    cnpj as cpf,
                    logadouro,
                    bairro,
                    cidade,
                    uf,
                    cep,
                    tel1,
                    email,
                    numero,
                    complemento,
                    ie,
                    im,
                    consumidorfinal,
                    contribuinte from tbl_clientepj where id_clientepj = ?""";
        }

        // Individual clients get fixed consumidorfinal 2, contribuinte 2 and an empty IM. The IE
        // comes from inscricao_estadual.
        return """
                select
                nome,
                cpf,
                logadouro,
                bairro,
                cidade,
                uf,
                cep,
                tel1,
                email,
                numero,
                complemento,
                '' as im,
                2 as consumidorfinal,
                2 as contribuinte,
                inscricao_estadual AS IE
                from tbl_clientepf where id_clientepf = ?
                """;
    }

    private void setDestinatario(String nome, String cpf, String logadouro, String numero, String complemento, String bairro, String cidade, String uf, String cep, String tel, String email, String ie, String im, int consumidorFinal, int contribuinte, boolean clientePf) {
        String ieNormalizada = normalizarInscricaoEstadualDestinatario(ie);
        texto(txNomeDest, nome);
        texto(txCnpjCpfDest, cpf);
        texto(txLogradouro2, logadouro);
        // A null street number is shown as "00".
        texto(txNumero2, numero != null ? numero : "00");
        texto(txComp2, complemento);
        texto(txBairro2, bairro);
        selecionarValor(txUF2, uf);
        carregarMunicipiosDestinatario(uf, cidade);
        texto(txCep2, cep);
        texto(txTelefone2, tel);
        texto(txEmail2, email);
        texto(txInsEst2, ieNormalizada);
        texto(txIncMun2, im);
        // A blank IE selects index 2, an individual with an IE selects index 0, and other clients
        // use the stored contribuinte value directly as the combo index.
        if (ieNormalizada.isBlank()) {
            selecionarIndice(txTipoContribuinte2, 2);
        } else if (clientePf) {
            selecionarIndice(txTipoContribuinte2, 0);
        } else {
            selecionarIndice(txTipoContribuinte2, contribuinte);
        }
        // CFOP and totals are recomputed only after every recipient field, including UF, is
        // filled.
        atualizarCFOP();
        fazerCalculoTotais();
    }

    private String normalizarInscricaoEstadualDestinatario(String ie) {
        String valor = valorTexto(ie);
        // Blank values and the text "PESQUISAR" (after textoSimples) become empty. That empty IE
        // then leads setDestinatario to select contribuinte index 2.
        if (valor.isBlank() || "PESQUISAR".equals(FabioUtil.textoSimples(valor))) {
            return "";
        }
        return valor;
    }

}
