package financeiro.nfc.controller;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;

import br.com.parg.viacep.ViaCEP;

import conexao.ConexaoBD;
import fiscal.nfe.FiscalContext;
import fiscal.nfe.ListDadosEmitente;
import fiscal.nfe.ProdutoList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

/**
 * JavaFX controller for the NFC editing screen; fields are injected from FXML, and every
 * status-dependent enable or disable goes through setarBotoesEdicao.
 */
public class NfcController {
    /**
     * Product rows are changed in place by atualizarCFOP, so the table must be refreshed
     * afterwards; it does not notice changes to properties inside a row.
     */
    private final ObservableList<ProdutoList> relacaoProduto = FXCollections.observableArrayList();
    /**
     * Holds the status code as a string. The initial "" matches no branch in setarBotoesEdicao, so
     * the buttons keep their FXML state until a real code is set.
     */
    private String status = "";

    @FXML
    private AnchorPane painelcorpo1;
    @FXML
    private AnchorPane telaEdicaoNfe;
    @FXML
    private TabPane jTabbedPane4;
    @FXML
    private TextField txStatus;
    @FXML
    private Button jButton20;
    @FXML
    private Button jButton27;
    @FXML
    private Button jButton28;
    @FXML
    private Button jButton9;
    @FXML
    private Button jButton19;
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
    private Button jButton13;
    @FXML
    private ComboBox<?> txUF1;
    @FXML
    private ComboBox<?> txMunicipio1;
    @FXML
    private Button jButton7;
    @FXML
    private ComboBox<?> cbTipoDocumento;
    @FXML
    private TextField txCnpjCpfDest;
    @FXML
    private Button btPesquisarPorNomeCliente;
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
    private CheckBox bLocalRetirada;
    @FXML
    private Button bEnderecoLocalRetiradaEmitente;
    @FXML
    private Button bEndereçolEntregaDest;
    @FXML
    private CheckBox bLocalEntrega;
    @FXML
    private TextField txProd3;
    @FXML
    private Button jButton3;
    @FXML
    private TableView<ProdutoList> tabelaProduto;
    @FXML
    private TextField txTotalDoTrib3;
    @FXML
    private ComboBox<?> jComboBox1;
    @FXML
    private TextField jFormattedTextField5;
    @FXML
    private Button jButton8;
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
    private Button jButton4;
    @FXML
    private TextField txNumeroFatura;
    @FXML
    private DatePicker txDataVencimento;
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
    private ComboBox<?> txMunicipio6;
    @FXML
    private CheckBox jCheckBox2;
    @FXML
    private RadioButton radio1;
    @FXML
    private TableView<List<String>> tabelaReboque;
    @FXML
    private RadioButton radio2;
    @FXML
    private RadioButton radio3;
    @FXML
    private TextField txQuantidade;
    @FXML
    private TextField txEspecie;
    @FXML
    private TextField txMarca;
    @FXML
    private TextField txNumeracao;
    @FXML
    private TextField txPesoLiquido;
    @FXML
    private TextField txPesoBruto;
    @FXML
    private Button jButton6;
    @FXML
    private TableView<List<String>> tabelaVolume;
    @FXML
    private TextArea txInfAdInteresseFisco;
    @FXML
    private TextArea txInfCompInterresseCont;
    @FXML
    private Button jButton10;
    @FXML
    private Button jButton11;
    @FXML
    private Button jButton12;

    /**
     * Fills the recipient address from the CEP. A blank CEP skips the lookup, and any lookup
     * failure shows an alert; both leave the cursor on the street field for manual entry.
     */
    private void buscarPeloCep() {
        String cep = FabioUtil.soNumeros(texto(txCep2));
        if (cep.isBlank()) {
            focar(txLogradouro2);
            return;
        }
        try {
            ViaCEP viaCep = new ViaCEP();
            viaCep.buscar(cep);

            // The UF is selected before municipalities are loaded, so the municipality combo is
            // filled for the same state the lookup returned.
            String uf = FabioUtil.textoSimples(viaCep.getUf());
            String municipio = FabioUtil.textoSimples(viaCep.getLocalidade());

            texto(txLogradouro2, textoSimplesLimitado(viaCep.getLogradouro(), 60));
            texto(txBairro2, textoSimplesLimitado(viaCep.getBairro(), 60));

            selecionarValor(txUF2, uf);
            carregarMunicipiosDestinatario(uf, municipio);
            focar(txNumero2);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Não foi possível encontrar o CEP");
            focar(txLogradouro2);
        }
    }

    /**
     * Simplifies the text, then cuts it to tamanhoMaximo characters; for example, 75 characters
     * become the first 60. A blank result becomes "0", so street and district are never left empty
     * after a lookup.
     */
    private String textoSimplesLimitado(String texto, int tamanhoMaximo) {
        String valor = FabioUtil.textoSimples(texto);
        if (valor.length() > tamanhoMaximo) {
            valor = valor.substring(0, tamanhoMaximo);
        }
        return valor.isBlank() ? "0" : valor;
    }

    /**
     * Recomputes the CFOP and ICMS group of every product after a change to the consumer, purpose
     * or destination fields.
     */
    private void atualizarCFOP() {
        for (ProdutoList produto : relacaoProduto) {
            if (produto == null) continue;
            // The CFOP is corrected before the group check, so products with no ICMS group still
            // get their CFOP adjusted.
            produto.setCFOP(correcaoCFOP(produto.getCFOP()));
            String grupoICMS = valorTexto(produto.getVgrupoICMS());
            if (grupoICMS.isBlank()) continue;
            // Index 1 of the final-consumer combo moves 101 to 102 and 201 to 202; any other index
            // does the reverse. Other groups pass through unchanged, so repeated calls give the
            // same result.
            if (indiceSelecionado(txComsumidorFinal1) == 1) {
                if ("101".equals(grupoICMS)) grupoICMS = "102";
                if ("201".equals(grupoICMS)) grupoICMS = "202";
            } else {
                if ("102".equals(grupoICMS)) grupoICMS = "101";
                if ("202".equals(grupoICMS)) grupoICMS = "201";
            }
            produto.setCstIcms(grupoICMS);
        }
        tabelaProduto.refresh();
    }

    /**
     * A blank CFOP is returned as is. Only purpose indices 0 and 3 rewrite the code; every other
     * purpose keeps the current CFOP.
     */
    private String correcaoCFOP(String cfop) {
        String cfopAtual = valorTexto(cfop);
        if (cfopAtual.isBlank()) return cfopAtual;

        // In-state means the emitter UF equals the UF selected for the recipient.
        boolean dentroDoEstado = valorTexto(ufEmitente()).equals(valorTexto(valorCombo(txUF2)));
        if (indiceSelecionado(txFinalidadeEmissao1) == 0) {
            return corrigirCfopNormal(cfopAtual, dentroDoEstado);
        }
        if (indiceSelecionado(txFinalidadeEmissao1) == 3) {
            return corrigirCfopDevolucao(cfopAtual, dentroDoEstado);
        }
        return cfopAtual;
    }

    /**
     * The two tables mirror each other, so changing the recipient state back and forth restores
     * the original code. The pair 6403/5405 is not a plain swap of the first digit. Codes that are
     * not listed are kept.
     */
    private String corrigirCfopNormal(String cfop, boolean dentroDoEstado) {
        if (dentroDoEstado) {
            switch (cfop) {
                case "6102":
                    return "5102";
                case "6403":
                    return "5405";
                case "6101":
                    return "5101";
                case "6103":
                    return "5103";
                case "6104":
                    return "5104";
                case "6115":
                    return "5115";
                case "6656":
                    return "5656";
                case "6667":
                    return "5667";
                default:
                    return cfop;
            }
        }
        switch (cfop) {
            case "5102":
                return "6102";
            case "5405":
                return "6403";
            case "5101":
                return "6101";
            case "5103":
                return "6103";
            case "5104":
                return "6104";
            case "5115":
                return "6115";
            case "5656":
                return "6656";
            case "5667":
                return "6667";
            default:
                return cfop;
        }
    }

    /**
     * Both the 5xxx and 6xxx sale codes map to the return code for the current side, for example
     * 6102 in-state becomes 5202. The return codes themselves are not listed, so 5202 stays 5202
     * even if the recipient later moves out of state.
     */
    private String corrigirCfopDevolucao(String cfop, boolean dentroDoEstado) {
        if (dentroDoEstado) {
            switch (cfop) {
                case "6102":
                case "5102":
                    return "5202";
                case "6403":
                case "5405":
                    return "5411";
                default:
                    return cfop;
            }
        }
        switch (cfop) {
            case "6102":
            case "5102":
                return "6202";
            case "6403":
            case "5405":
                return "6411";
            default:
                return cfop;
        }
    }

    /**
     * Uses the emitter record when it can be obtained; otherwise it falls back to the UF chosen in
     * the occurrence combo.
     */
    private String ufEmitente() {
        ListDadosEmitente dadosEmitente = obterDadosEmitente();
        if (dadosEmitente != null) return dadosEmitente.getUf();
        return valorCombo(txUF1);
    }

    /**
     * The combo is always cleared first, so a blank UF or a failed query leaves it empty or partly
     * filled. The default municipality is still selected in every case.
     */
    private void carregarMunicipiosDestinatario(String uf, String municipioPadrao) {
        limparCombo(txMunicipio2);
        if (uf == null || uf.isBlank()) {
            selecionarValor(txMunicipio2, municipioPadrao);
            return;
        }
        // The UF is bound as a parameter; the connection, statement and result set are all closed
        // by try-with-resources.
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("select municipio from inf_ibge where uf = ?")) {
            ps.setString(1, uf);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    adicionarItemCombo(txMunicipio2, rs.getString("municipio"));
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        selecionarValor(txMunicipio2, municipioPadrao);
    }

    /**
     * Returns the shared emitter data when present. Otherwise it builds a new record through
     * FiscalContext, and returns null if that throws, which makes ufEmitente use the screen's UF.
     */
    private ListDadosEmitente obterDadosEmitente() {
        if (FiscalContext.listDadosEmitente != null) return FiscalContext.listDadosEmitente;
        try {
            ListDadosEmitente dadosEmitente = new ListDadosEmitente();
            FiscalContext.atualizarDadosEmitente(dadosEmitente);
            return dadosEmitente;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return null;
        }
    }

    /**
     * Fills the occurrence, recipient, transport and the fourth municipality combo from a single
     * query, so all four offer the same list for one UF.
     */
    private void carregarMunicipios(String uf, String municipioPadrao) {
        limparCombo(txMunicipio1);
        limparCombo(txMunicipio2);
        limparCombo(txMunicipioTransp);
        limparCombo(txMunicipio6);
        if (uf == null || uf.isBlank()) {
            selecionarValor(txMunicipio1, municipioPadrao);
            selecionarValor(txMunicipio2, municipioPadrao);
            selecionarValor(txMunicipioTransp, municipioPadrao);
            selecionarValor(txMunicipio6, municipioPadrao);
            return;
        }
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("select municipio from inf_ibge where uf = ?")) {
            ps.setString(1, uf);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String municipio = rs.getString("municipio");
                    adicionarItemCombo(txMunicipio1, municipio);
                    adicionarItemCombo(txMunicipio2, municipio);
                    adicionarItemCombo(txMunicipioTransp, municipio);
                    adicionarItemCombo(txMunicipio6, municipio);
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        selecionarValor(txMunicipio1, municipioPadrao);
        selecionarValor(txMunicipio2, municipioPadrao);
        selecionarValor(txMunicipioTransp, municipioPadrao);
        selecionarValor(txMunicipio6, municipioPadrao);
    }

    /**
     * Uses the UF from the occurrence combo, not a parameter. A blank UF skips the query but still
     * tries to select the default.
     */
    private void carregarMunicipioOcorrencia(String municipioPadrao) {
        limparCombo(txMunicipio1);
        String uf = valorCombo(txUF1);
        if (!uf.isBlank()) {
            try (Connection cx = new ConexaoBD().conexao_2;
                 PreparedStatement ps = cx.prepareStatement("select municipio from inf_ibge where uf = ?")) {
                ps.setString(1, uf);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        adicionarItemCombo(txMunicipio1, rs.getString("municipio"));
                    }
                }
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
        }
        selecionarValor(txMunicipio1, municipioPadrao);
    }

    /**
     * Same as the occurrence load, but for any pair of UF and municipality combos passed in.
     */
    private void carregarMunicipioTransporte(ComboBox<?> comboUf, ComboBox<?> comboMunicipio, String municipioPadrao) {
        limparCombo(comboMunicipio);
        String uf = valorCombo(comboUf);
        if (!uf.isBlank()) {
            try (Connection cx = new ConexaoBD().conexao_2;
                 PreparedStatement ps = cx.prepareStatement("select municipio from inf_ibge where uf = ?")) {
                ps.setString(1, uf);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        adicionarItemCombo(comboMunicipio, rs.getString("municipio"));
                    }
                }
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
        }
        selecionarValor(comboMunicipio, municipioPadrao);
    }

    /**
     * Reads the default series and number from the inf_versao row with id_versao 170: versao holds
     * the series and informacao the number.
     */
    private int[] buscarSerieNumeroPadrao() {
        int serie = 1;
        int numero = 1;
        try (Connection cx = new ConexaoBD().conexao_2) {
            try (PreparedStatement ps = cx.prepareStatement("select * from inf_versao where id_versao = 170");
                 ResultSet rs = ps.executeQuery()) {
                // The method returns as soon as the row exists, so the insert below only runs when
                // the row is missing.
                if (rs.next()) {
                    serie = rs.getInt("versao");
                    numero = rs.getInt("informacao");
                    return new int[]{serie, numero};
                }
            }
            // Creates the missing row with series 1 and number '1', matching the values returned
            // below. A database error also falls back to 1 and 1.
            try (PreparedStatement ps = cx.prepareStatement("insert into inf_versao (id_versao, versao, informacao) values (170,1,'1')")) {
                ps.executeUpdate();
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        return new int[]{serie, numero};
    }

    /**
     * Maps the status code to button states, the status label and editability. Codes 0, 6 and 7
     * make the form editable; 1, 2, 3, 4, 5 and 8 lock it. Any other code, including "" and "-1",
     * changes nothing here.
     */
    private void setarBotoesEdicao() {
        if ("0".equals(status)) {
            botao(jButton20, true);
            botao(jButton27, false);
            botao(jButton28, false);
            botao(jButton9, true);
            botao(jButton19, false);
            desabilitarTelaEdicao(true);
            texto(txStatus, "Em digitação");
            jButton9.setText("Salvar");
        } else if ("1".equals(status)) {
            botao(jButton20, true);
            botao(jButton27, false);
            botao(jButton28, false);
            botao(jButton9, true);
            botao(jButton19, false);
            texto(txStatus, "Pendente de enviar");
            jButton9.setText("Editar");
            desabilitarTelaEdicao(false);
        } else if ("4".equals(status) || "8".equals(status)) {
            botao(jButton20, false);
            botao(jButton27, true);
            botao(jButton28, true);
            botao(jButton9, false);
            botao(jButton19, true);
            texto(txStatus, "Autorizada");
            desabilitarTelaEdicao(false);
        } else if ("3".equals(status)) {
            botao(jButton20, true);
            botao(jButton27, false);
            botao(jButton28, false);
            botao(jButton9, true);
            botao(jButton19, false);
            texto(txStatus, "Recusado");
            jButton9.setText("Editar");
            desabilitarTelaEdicao(false);
        } else if ("5".equals(status)) {
            botao(jButton20, false);
            botao(jButton27, false);
            botao(jButton28, false);
            botao(jButton9, false);
            botao(jButton19, false);
            texto(txStatus, "NFe Cancelada");
            jButton9.setText("Editar");
            desabilitarTelaEdicao(false);
        } else if ("2".equals(status)) {
            botao(jButton20, false);
            botao(jButton27, false);
            botao(jButton28, false);
            botao(jButton9, false);
            botao(jButton19, false);
            texto(txStatus, "Lot Processamento");
            jButton9.setText("Editar");
            desabilitarTelaEdicao(false);
        } else if ("6".equals(status)) {
            botao(jButton20, true);
            botao(jButton27, false);
            botao(jButton28, false);
            botao(jButton9, true);
            botao(jButton19, false);
            texto(txStatus, "Denegada");
            jButton9.setText("Salvar");
            desabilitarTelaEdicao(true);
        } else if ("7".equals(status)) {
            botao(jButton20, true);
            botao(jButton27, false);
            botao(jButton28, false);
            botao(jButton9, true);
            botao(jButton19, false);
            texto(txStatus, "Pendente Conciliação");
            jButton9.setText("Salvar");
            desabilitarTelaEdicao(true);
        }
        // Must run after desabilitarTelaEdicao, which enables txTipoAtendimento2 and jButton13
        // unconditionally; this call narrows them again.
        setarTxTipo();
    }

    /**
     * The intermediary controls are enabled only for service type indices 3, 5 or 7, and only
     * while the status is "0" or "-1". So under codes 6 and 7 they stay disabled although the rest
     * of the form is editable.
     */
    private void setarTxTipo() {
        int tipoAtendimento = indiceSelecionado(txTipoAtendimento1);
        boolean exigeIntermediador = tipoAtendimento == 3 || tipoAtendimento == 5 || tipoAtendimento == 7;
        boolean editavel = "0".equals(status) || "-1".equals(status);
        habilitar(txTipoAtendimento2, editavel && exigeIntermediador);
        habilitar(jButton13, editavel && exigeIntermediador);
    }

    /**
     * Despite the name, true enables every field and false disables them all. It ends by setting
     * the table context menus to match.
     */
    private void desabilitarTelaEdicao(boolean editavel) {
        habilitar(txSerie1, editavel);
        habilitar(txNumero1, editavel);
        habilitar(txDatahoraEmissao1, editavel);
        habilitar(txTipoDocumento1, editavel);
        habilitar(txDataEntSaida1, editavel);
        habilitar(txComsumidorFinal1, editavel);
        habilitar(txTipoAtendimento1, editavel);
        habilitar(txNaturezaOp1, editavel);
        habilitar(txMunicipio1, editavel);
        habilitar(txFinalidadeEmissao1, editavel);
        habilitar(txTipoAtendimento2, editavel);
        habilitar(jButton13, editavel);
        habilitar(cbTipoDocumento, editavel);
        habilitar(txCnpjCpfDest, editavel);
        habilitar(txNomeDest, editavel);
        habilitar(txTipoContribuinte2, editavel);
        habilitar(txInsEst2, editavel);
        habilitar(txSuframa2, editavel);
        habilitar(txIncMun2, editavel);
        habilitar(btPesquisarPorNomeCliente, editavel);
        habilitar(txLogradouro2, editavel);
        habilitar(txNumero2, editavel);
        habilitar(txComp2, editavel);
        habilitar(txBairro2, editavel);
        habilitar(txUF2, editavel);
        habilitar(txMunicipio2, editavel);
        habilitar(txCep2, editavel);
        habilitar(txTelefone2, editavel);
        habilitar(txEmail2, editavel);
        habilitar(txProd3, editavel);
        habilitar(jButton3, editavel);
        habilitar(tabelaProduto, editavel);
        habilitar(txModFrete5, editavel);
        habilitar(jTabbedPane4, editavel);
        habilitar(txInfAdInteresseFisco, editavel);
        habilitar(txInfCompInterresseCont, editavel);
        habilitar(txCpfCnpjTransp, editavel);
        habilitar(txRazaoSocialTransp, editavel);
        habilitar(cIsentoICMSTransp, editavel);
        habilitar(jCheckBox1, editavel);
        habilitar(jCheckBox2, editavel);
        habilitar(txQuantidade, editavel);
        habilitar(txEspecie, editavel);
        habilitar(txMarca, editavel);
        habilitar(txNumeracao, editavel);
        habilitar(txPesoLiquido, editavel);
        habilitar(txPesoBruto, editavel);
        habilitar(jButton6, editavel);
        habilitar(radio1, editavel);
        habilitar(radio2, editavel);
        habilitar(radio3, editavel);
        habilitar(txIETransp, editavel);
        habilitar(txLogTransporte, editavel);
        habilitar(txMunicipioTransp, editavel);
        habilitar(txUFTransp, editavel);
        habilitar(tabelaReboque, editavel);
        habilitar(txNumeroFatura, editavel);
        habilitar(txDataVencimento, editavel);
        habilitar(txValor, editavel);
        habilitar(jButton4, editavel);
        habilitar(txTotalDoTrib3, editavel);
        habilitar(tabelaPg, editavel);
        habilitar(tabelaVolume, editavel);
        habilitar(jComboBox1, editavel);
        habilitar(jFormattedTextField5, editavel);
        habilitar(jButton8, editavel);
        habilitar(jComboBox2, editavel);
        habilitar(jComboBox3, editavel);
        habilitar(jTextField1, editavel);
        habilitar(jTextField2, editavel);
        habilitar(tabelaPagamento, editavel);
        habilitar(bEnderecoLocalRetiradaEmitente, editavel);
        habilitar(bEndereçolEntregaDest, editavel);
        habilitar(bLocalRetirada, editavel);
        habilitar(bLocalEntrega, editavel);
        habilitar(jButton7, editavel);
        habilitar(jButton10, editavel);
        habilitar(jButton11, editavel);
        habilitar(jButton12, editavel);
        aplicarMenusTabelaEdicao(editavel);
    }

    /**
     * Read-only mode removes the context menus so table rows cannot be changed by right-click.
     * Editable mode builds new menus on every call. Null checks allow tables that were not
     * injected.
     */
    private void aplicarMenusTabelaEdicao(boolean editavel) {
        if (tabelaProduto != null) tabelaProduto.setContextMenu(editavel ? menuProduto() : null);
        if (tabelaPg != null) tabelaPg.setContextMenu(editavel ? menuDuplicata() : null);
        if (tabelaVolume != null) tabelaVolume.setContextMenu(editavel ? menuVolume() : null);
        if (tabelaReboque != null) tabelaReboque.setContextMenu(editavel ? menuReboque() : null);
        if (tabelaPagamento != null) tabelaPagamento.setContextMenu(editavel ? menuPagamento() : null);
    }

    /**
     * Shows the list panel and hides and disables the editor, so the editor cannot take input
     * while hidden. Notes are reloaded only when recarregar is true.
     */
    private void exibirPainelServidor(boolean recarregar) {
        if (painelcorpo1 != null) {
            painelcorpo1.setVisible(true);
            painelcorpo1.setDisable(false);
        }
        if (telaEdicaoNfe != null) {
            telaEdicaoNfe.setVisible(false);
            telaEdicaoNfe.setDisable(true);
        }
        if (recarregar) carregarNotas();
    }
}
