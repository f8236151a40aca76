package financeiro.nfc.controller;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import financeiro.nfc.dao.NfeServidorDao;
import financeiro.nfc.model.NfeEdicaoDados;
import fiscal.nfe.ListDadosEmitente;
import fiscal.nfe.ProdutoList;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class NfcController {

    private final NfeServidorDao nfeServidorDao = new NfeServidorDao();
    private final ObservableList<ProdutoList> relacaoProduto = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoNotaRef = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoEvento = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoPagamento = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoDuplicata = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoReboque = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoVolume = FXCollections.observableArrayList();
    /**
     * A plain list, refilled and then normalized on each load. It is not bound to any table.
     */
    private final List<List<String>> relacaoLacreVolume = new ArrayList<>();

    /**
     * Duplicating sets these to "0", 0 and "". Editing takes them from the stored note.
     */
    private String status = "";
    private int idNfeAtual = 0;
    private String xmlAutorizado = "";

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
    private CheckBox bLocalRetirada;

    @FXML
    private CheckBox bLocalEntrega;

    @FXML
    private TextField txValorTotalNota1;

    @FXML
    private TextField qPagamento;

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
    private ComboBox<?> txUF6;

    @FXML
    private ComboBox<?> txMunicipio6;

    @FXML
    private ComboBox<?> jComboBox9;

    @FXML
    private TextField jFormattedTextField9;

    @FXML
    private CheckBox jCheckBox2;

    @FXML
    private RadioButton radio1;

    @FXML
    private TextField txPlaca;

    @FXML
    private ComboBox<?> txUF8;

    @FXML
    private TextField txRNTC;

    @FXML
    private TextField txPlaca1;

    @FXML
    private ComboBox<?> txUF9;

    @FXML
    private TextField txRNTC1;

    @FXML
    private Button jButton5;

    @FXML
    private TableView<List<String>> tabelaReboque;

    @FXML
    private RadioButton radio2;

    @FXML
    private TextField txBalsa;

    @FXML
    private RadioButton radio3;

    @FXML
    private TextField txVagao;

    @FXML
    private TextArea txInfAdInteresseFisco;

    @FXML
    private TextArea txInfCompInterresseCont;

    /**
     * Escreve o bloco de IBS/CBS no fim do campo de informacoes
     * complementares de interesse do contribuinte, sem repetir um bloco
     * anterior.
     */
    private void colocarIBSCampo() {
        // Line breaks are turned into spaces before any old block is removed. The only line break
        // left is the one removerBlocoIBSCBS puts where a block was cut out, so the user's own
        // line layout in this field is not kept.
        String informacaoJaEstaNoCampo =
                texto(txInfCompInterresseCont).replace("\n", " ").replace("\r", " ");
        informacaoJaEstaNoCampo = removerBlocoIBSCBS(informacaoJaEstaNoCampo);
        texto(txInfCompInterresseCont, campoAdicionalIBS(informacaoJaEstaNoCampo).trim());
    }

    /**
     * Acrescenta um trecho ao fim das informacoes complementares da NF-e
     * sem substituir o texto atual.
     *
     * @param retorno texto que deve ser acrescentado ao campo de informacoes
     * complementares; quando vier nulo, o campo permanece com seu conteudo
     * atual.
     */
    public void textoCampoAoConsumidor(String retorno) {
        txInfCompInterresseCont.setText(textoCompleto(txInfCompInterresseCont)
                + (retorno == null ? "" : retorno));
    }

    private String campoAdicionalIBS(String texto) {
        // The base is gross total minus discounts, floored at zero. Each tax is rounded HALF_UP to
        // 2 places. With gross 1000.00 and discount 50.00, the base is 950.00, IBS is 0.95 and CBS
        // is 8.55. With a base of 5.00, IBS is 0.005, which rounds to 0.01.
        BigDecimal totalBase = somaProduto(ProdutoList::getValorTotalBruto)
                .subtract(somaProduto(ProdutoList::getDesc));

        if (totalBase.compareTo(BigDecimal.ZERO) < 0) {
            totalBase = BigDecimal.ZERO;
        }

        BigDecimal aliquotaIBS = new BigDecimal("0.001");
        BigDecimal aliquotaCBS = new BigDecimal("0.009");

        BigDecimal totalIBS = totalBase.multiply(aliquotaIBS)
                .setScale(2, RoundingMode.HALF_UP);
        BigDecimal totalCBS = totalBase.multiply(aliquotaCBS)
                .setScale(2, RoundingMode.HALF_UP);

        String prefixo = texto == null ? "" : texto;

        // The literal "IBS/CBS - EC 132/2023" at the start and "Sem recolhimento." at the end are
        // the exact markers removerBlocoIBSCBS searches for. Changing either one means old blocks
        // are no longer found, and each call adds another block.
        return prefixo
                + "IBS/CBS - EC 132/2023 (teste 2026) - "
                + "IBS: Base " + FormatGeral.formatoDinheiro(totalBase)
                + " | Alíquota " + FormatGeral.formatoPercentual(aliquotaIBS)
                + " | Valor " + FormatGeral.formatoDinheiro(totalIBS)
                + " - CBS: Base " + FormatGeral.formatoDinheiro(totalBase)
                + " | Alíquota " + FormatGeral.formatoPercentual(aliquotaCBS)
                + " | Valor " + FormatGeral.formatoDinheiro(totalCBS)
                + " - Sem recolhimento.";
    }

    /**
     * Remove blocos anteriores de IBS/CBS, de {@code IBS/CBS - EC 132/2023}
     * ate {@code Sem recolhimento.}, mantendo o texto antes e depois de cada
     * bloco; um bloco sem fim corta o texto a partir do seu inicio.
     */
    private String removerBlocoIBSCBS(String texto) {
        String inicio = "IBS/CBS - EC 132/2023";
        String fim = "Sem recolhimento.";
        String retorno = texto == null ? "" : texto;

        // Each pass removes at least one start marker or stops, so the loop ends. All repeated
        // blocks go, not just the first one.
        while (true) {
            int posicaoInicio = retorno.indexOf(inicio);
            if (posicaoInicio < 0) {
                break;
            }

            // The end marker is searched from the start position, so a "Sem recolhimento." earlier
            // in the text never pairs with a later block.
            int posicaoFim = retorno.indexOf(fim, posicaoInicio);
            if (posicaoFim >= 0) {
                int depois = posicaoFim + fim.length();
                String antes = retorno.substring(0, posicaoInicio);
                String resto = depois < retorno.length() ? retorno.substring(depois) : "";
                retorno = (antes + "\n" + resto).trim();
                continue;
            }

            // A start marker with no end marker drops everything from that point to the end of the
            // text.
            retorno = retorno.substring(0, posicaoInicio);
            break;
        }

        // Runs of three or more CR/LF characters shrink to one blank line. "A\n\n\nB" becomes
        // "A\n\nB", and "\r\n\r\n" becomes "\n\n".
        return retorno.replaceAll("[\\n\\r]{3,}", "\n\n").trim();
    }

    private void atualizarEnderecoNotaSalvar(ListDadosEmitente emitente) {
        if (emitente == null) {
            return;
        }

        // A missing checkbox counts as unselected. A null emitente is ignored.
        emitente.setRetirada(bLocalRetirada != null && bLocalRetirada.isSelected());
        emitente.setEntrega(bLocalEntrega != null && bLocalEntrega.isSelected());
    }

    /**
     * Returns new row lists, so later changes to the copy do not touch the source rows. A null
     * source gives an empty list, and null rows become empty rows.
     */
    private List<List<String>> copiarLinhas(List<List<String>> linhas) {
        List<List<String>> copia = new ArrayList<>();
        if (linhas == null) {
            return copia;
        }
        for (List<String> linha : linhas) {
            copia.add(linha == null ? new ArrayList<>() : new ArrayList<>(linha));
        }
        return copia;
    }

    /**
     * Returns 2 or 3 for the second or third option, and otherwise 1, even when no option is
     * selected.
     */
    private int indiceTransporte() {
        if (radio2 != null && radio2.isSelected()) {
            return 2;
        }
        if (radio3 != null && radio3.isSelected()) {
            return 3;
        }
        return 1;
    }

    private void carregarNotaEdicao(int idNfe, boolean duplicar) {
        // The screen's date, series, number and copy number are read before loading, because
        // aplicarDadosNotaEdicao overwrites them with the stored note's values. When duplicating,
        // they are put back below.
        String dataHoraNova = texto(txDatahoraEmissao1);
        String serieNova = texto(txSerie1);
        String numeroNovo = texto(txNumero1);
        String numeroCopiaNovo = texto(txNumeroCopia);

        try {
            NfeEdicaoDados dados = nfeServidorDao.buscarDadosEdicao(idNfe);
            aplicarDadosNotaEdicao(dados, duplicar);

            relacaoProduto.setAll(nfeServidorDao.buscarProdutosEdicao(idNfe));
            relacaoNotaRef.setAll(nfeServidorDao.buscarNotasReferenciadasEdicao(idNfe));
            relacaoPagamento.setAll(nfeServidorDao.buscarPagamentosEdicao(idNfe));
            relacaoDuplicata.setAll(nfeServidorDao.buscarDuplicatasEdicao(idNfe));
            relacaoReboque.setAll(nfeServidorDao.buscarReboquesEdicao(idNfe));
            relacaoVolume.setAll(nfeServidorDao.buscarVolumesEdicao(idNfe));
            relacaoLacreVolume.clear();
            relacaoLacreVolume.addAll(nfeServidorDao.buscarLacresVolumesEdicao(idNfe));
            normalizarLacresVolume();
            // A duplicate starts with no events. Events belong only to the note they were recorded
            // for.
            if (duplicar) {
                relacaoEvento.clear();
            } else {
                relacaoEvento.setAll(nfeServidorDao.buscarEventosEdicao(idNfe));
            }

            // These run only after every list is loaded. The payment total is the sum of column 1
            // of the payment rows, and the totals depend on the products just set.
            textoValor(qPagamento, somarColuna(relacaoPagamento, 1));
            atualizarCFOP();
            fazerCalculoTotais();

            // A duplicate is detached from the source note. The status is "0", the id is 0, and
            // the authorized XML and access key are empty, so nothing from the source's
            // authorization carries over.
            if (duplicar) {
                status = "0";
                idNfeAtual = 0;
                xmlAutorizado = "";
                texto(txChave, "");
                texto(txDatahoraEmissao1, dataHoraNova);
                texto(txSerie1, serieNova);
                texto(txNumero1, numeroNovo);
                texto(txNumeroCopia, numeroCopiaNovo);
            }

            setarBotoesEdicao();
            // Runs last, because it reads the checkboxes' disabled state. Anything that changes
            // that state must come before it.
            aplicarBloqueiosCondicionaisTransporte();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao carregar NF-e", e.getMessage());
        }
    }

    private void aplicarDadosNotaEdicao(NfeEdicaoDados dados, boolean duplicar) {
        // Identity fields are only taken from the stored note when editing it. A duplicate keeps
        // the values set by carregarNotaEdicao.
        if (!duplicar) {
            status = valorOuPadrao(dados.texto("nfe_status"), "1");
            idNfeAtual = dados.inteiro("id_nfe");
            xmlAutorizado = dados.texto("nfe_xmlenvio");
            texto(txChave, dados.texto("nfe_chave"));
        }

        texto(txModelo1, valorOuPadrao(dados.texto("dados_modelo"), "55"));
        texto(txSerie1, formatarNumero(dados.inteiro("dados_serie"), 3));
        texto(txNumero1, formatarNumero(dados.inteiro("dados_numero"), 9));
        // The copy number starts equal to the number already formatted on screen.
        texto(txNumeroCopia, texto(txNumero1));
        texto(txDatahoraEmissao1, dados.texto("dados_datahoraemissao"));
        selecionarIndice(txTipoDocumento1, dados.inteiro("dados_tipodocumento"));
        texto(txDataEntSaida1, dados.texto("dados_datahoraentsai"));
        selecionarIndice(txComsumidorFinal1, dados.inteiro("dados_consumidorfinal"));
        selecionarIndice(txTipoAtendimento1, dados.inteiro("dados_tipoatendimento"));
        texto(txNaturezaOp1, dados.texto("dados_natureza"));

        selecionarValor(txUF1, dados.texto("dados_uf"));
        // The municipalities for the UF are loaded before one is selected, so the stored
        // municipality can be found in the list.
        carregarMunicipios(dados.texto("dados_uf"), dados.texto("dados_municipioocorrencia"));
        selecionarValor(txMunicipio1, dados.texto("dados_municipioocorrencia"));
        selecionarIndice(txFinalidadeEmissao1, dados.inteiro("dados_finalidadeemissao"));
        textoValor(txValorTotalNota1, dados.decimal("dados_valortotal"));
        textoValor(txValorTotalNota2, dados.decimal("dados_valortotal"));
        selecionarValor(txTipoAtendimento2, dados.texto("dados_intermediador"));

        selecionarIndice(cbTipoDocumento, dados.inteiro("dest_tipodocumento"));
        texto(txCnpjCpfDest, dados.texto("dest_cnpj"));
        texto(txNomeDest, dados.texto("dest_razaosocial"));
        selecionarIndice(txTipoContribuinte2, dados.inteiro("dest_tipocontribuinte"));
        texto(txInsEst2, dados.texto("dest_ie"));
        texto(txSuframa2, dados.texto("dest_isuframa"));
        texto(txIncMun2, dados.texto("dest_im"));
        texto(txLogradouro2, dados.texto("dest_logradouro"));
        texto(txNumero2, dados.texto("dest_numero"));
        texto(txComp2, dados.texto("dest_complemento"));
        texto(txBairro2, dados.texto("dest_bairro"));

        selecionarValor(txUF2, dados.texto("dest_uf"));
        // The stored value is added to the combo first, so it can be selected even when it is not
        // among the items already loaded.
        adicionarItemCombo(txMunicipio2, dados.texto("dest_municipio"));
        selecionarValor(txMunicipio2, dados.texto("dest_municipio"));
        selecionarValor(jComboBox4, dados.texto("dest_pais"));
        texto(txCep2, dados.texto("dest_cep"));
        texto(txTelefone2, dados.texto("dest_telefone"));
        texto(txEmail2, dados.texto("dest_email"));
        marcar(bLocalRetirada, dados.bool("lista_retirada"));
        marcar(bLocalEntrega, dados.bool("lista_entrega"));
        aplicarEnderecoNota(dados);
        texto(txInfAdInteresseFisco, dados.texto("inf_inffisco"));
        texto(txInfCompInterresseCont, dados.texto("inf_infcontribuinte"));

        selecionarIndice(txModFrete5, dados.inteiro("trans_modalidade"));
        texto(txCpfCnpjTransp, dados.texto("trans_cnpj"));
        texto(txRazaoSocialTransp, dados.texto("trans_nome"));
        texto(txIETransp, dados.texto("trans_ie"));
        marcar(cIsentoICMSTransp, dados.bool("trans_isentoicms"));
        texto(txLogTransporte, dados.texto("trans_logradouro"));
        selecionarValor(txUFTransp, dados.texto("trans_uftransportador"));
        adicionarItemCombo(txMunicipioTransp, dados.texto("trans_municipiotransportador"));
        selecionarValor(txMunicipioTransp, dados.texto("trans_municipiotransportador"));

        marcar(jCheckBox1, dados.bool("trans_retencaoicms"));
        texto(jFormattedTextField3, dados.texto("trans_bc"));
        texto(jFormattedTextField6, dados.texto("trans_aliquota"));
        texto(jFormattedTextField8, dados.texto("trans_valorservico"));
        selecionarValor(txUF6, dados.texto("trans_ufretencao"));
        adicionarItemCombo(txMunicipio6, dados.texto("trans_municipio"));
        selecionarValor(txMunicipio6, dados.texto("trans_municipio"));
        selecionarValor(jComboBox9, dados.texto("trans_cfop"));
        texto(jFormattedTextField9, dados.texto("trans_icmsretido"));

        marcar(jCheckBox2, dados.bool("trans_informartransporte"));
        // An index of 1 or less selects the vehicle option, the same default that indiceTransporte
        // returns when neither radio2 nor radio3 is selected.
        marcar(radio1, dados.inteiro("trans_index") <= 1);
        marcar(radio2, dados.inteiro("trans_index") == 2);
        marcar(radio3, dados.inteiro("trans_index") == 3);
        texto(txPlaca, dados.texto("trans_placa"));
        selecionarValor(txUF8, dados.texto("trans_uftransporte"));
        texto(txRNTC, dados.texto("trans_rntc"));
        texto(txBalsa, dados.texto("trans_balsa"));
        texto(txVagao, dados.texto("trans_vagao"));
        texto(txNumeroFatura, dados.texto("fat_numero"));

        // The checkboxes above are set first, so the locks and cleared fields follow the loaded
        // values.
        aplicarBloqueiosCondicionaisTransporte();
    }

    private void aplicarEnderecoNota(NfeEdicaoDados dados) {
        ListDadosEmitente emitente = obterDadosEmitente();

        // Either value missing leaves the emitente unchanged. Pickup fields end in R and delivery
        // fields in E.
        if (emitente == null || dados == null) {
            return;
        }

        emitente.setRetirada(dados.bool("lista_retirada"));
        emitente.setCNPJR(dados.texto("lista_cnpjr"));
        emitente.setLogadouroR(dados.texto("lista_logadouror"));
        emitente.setNumeroR(dados.texto("lista_numeror"));
        emitente.setComplementoR(dados.texto("lista_complementor"));
        emitente.setBairroR(dados.texto("lista_bairror"));
        emitente.setUFR(dados.texto("lista_ufr"));
        emitente.setMunicipioR(dados.texto("lista_municipior"));
        emitente.setCEPR(dados.texto("lista_cepr"));

        emitente.setEntrega(dados.bool("lista_entrega"));
        emitente.setCNPJE(dados.texto("lista_cnpje"));
        emitente.setLogadouroE(dados.texto("lista_logadouroe"));
        emitente.setNumeroE(dados.texto("lista_numeroe"));
        emitente.setComplementoE(dados.texto("lista_complementoe"));
        emitente.setBairroE(dados.texto("lista_bairroe"));
        emitente.setUFE(dados.texto("lista_ufe"));
        emitente.setMunicipioE(dados.texto("lista_municipioe"));
        emitente.setCEPE(dados.texto("lista_cepe"));
    }

    private void aplicarBloqueiosCondicionaisTransporte() {
        aplicarIsentoIcmsTransporte();
        aplicarRetencaoIcmsTransporte();
        aplicarInformarTransporte();
    }

    private void aplicarIsentoIcmsTransporte() {
        // Fields are re-enabled only while this checkbox is itself enabled, so a locked note stays
        // read-only.
        boolean editavel = cIsentoICMSTransp != null && !cIsentoICMSTransp.isDisable();

        // When exempt, the IE and address text are cleared and all four fields are locked. The UF
        // and municipality selections are kept.
        if (cIsentoICMSTransp != null && cIsentoICMSTransp.isSelected()) {
            texto(txIETransp, "");
            texto(txLogTransporte, "");
            habilitar(txIETransp, false);
            habilitar(txLogTransporte, false);
            habilitar(txUFTransp, false);
            habilitar(txMunicipioTransp, false);
        } else if (editavel) {
            habilitar(txIETransp, true);
            habilitar(txLogTransporte, true);
            habilitar(txUFTransp, true);
            habilitar(txMunicipioTransp, true);
        }
    }

    private void aplicarRetencaoIcmsTransporte() {
        boolean editavel = jCheckBox1 != null && !jCheckBox1.isDisable();

        // A missing or unchecked retention box clears the four value fields and locks them along
        // with the UF, municipality and CFOP combos. The combo selections are kept.
        if (jCheckBox1 == null || !jCheckBox1.isSelected()) {
            texto(jFormattedTextField3, "");
            texto(jFormattedTextField6, "");
            texto(jFormattedTextField8, "");
            texto(jFormattedTextField9, "");
            habilitar(jFormattedTextField3, false);
            habilitar(jFormattedTextField6, false);
            habilitar(jFormattedTextField8, false);
            habilitar(jFormattedTextField9, false);
            habilitar(txUF6, false);
            habilitar(txMunicipio6, false);
            habilitar(jComboBox9, false);
        } else if (editavel) {
            habilitar(jFormattedTextField3, true);
            habilitar(jFormattedTextField6, true);
            habilitar(jFormattedTextField8, true);
            habilitar(jFormattedTextField9, true);
            habilitar(txUF6, true);
            habilitar(txMunicipio6, true);
            habilitar(jComboBox9, true);
        }
    }

    private void aplicarInformarTransporte() {
        // Turning transport off clears plate, RNTC, ferry and wagon text. The second plate, UF and
        // RNTC fields are only locked, not cleared.
        if (jCheckBox2 == null || !jCheckBox2.isSelected()) {
            texto(txPlaca, "");
            texto(txRNTC, "");
            texto(txBalsa, "");
            texto(txVagao, "");
            habilitar(txPlaca, false);
            habilitar(txUF8, false);
            habilitar(txRNTC, false);
            habilitar(jButton5, false);
            habilitar(txBalsa, false);
            habilitar(txVagao, false);
            habilitar(txPlaca1, false);
            habilitar(txUF9, false);
            habilitar(txRNTC1, false);
            return;
        }

        // With no option selected, the current enabled state is left as it is.
        if (radio1 != null && radio1.isSelected()) {
            aplicarRadioVeiculo();
        } else if (radio2 != null && radio2.isSelected()) {
            aplicarRadioBalsa();
        } else if (radio3 != null && radio3.isSelected()) {
            aplicarRadioVagao();
        }
    }

    private void aplicarRadioVeiculo() {
        // Repeats the transport check so it can be called on its own when the option changes.
        // Nothing happens while transport is off.
        if (jCheckBox2 == null || !jCheckBox2.isSelected()) {
            return;
        }

        boolean editavel = !jCheckBox2.isDisable();
        habilitar(txPlaca, editavel);
        habilitar(txUF8, editavel);
        habilitar(txRNTC, editavel);
        habilitar(jButton5, editavel);
        // Only one transport mode is kept. Choosing the vehicle clears the ferry and wagon fields.
        texto(txBalsa, "");
        texto(txVagao, "");
        habilitar(txBalsa, false);
        habilitar(txVagao, false);
        habilitar(txPlaca1, editavel);
        habilitar(txUF9, editavel);
        habilitar(txRNTC1, editavel);
        habilitar(tabelaReboque, editavel);
    }

    private void aplicarRadioBalsa() {
        if (jCheckBox2 == null || !jCheckBox2.isSelected()) {
            return;
        }

        boolean editavel = !jCheckBox2.isDisable();
        // Choosing the ferry clears the vehicle and wagon fields and locks them. The ferry field
        // is editable only while the transport checkbox is enabled.
        texto(txPlaca, "");
        texto(txRNTC, "");
        texto(txVagao, "");
        habilitar(txPlaca, false);
        habilitar(txUF8, false);
        habilitar(txRNTC, false);
        habilitar(jButton5, false);
        habilitar(txBalsa, editavel);
        habilitar(txVagao, false);
        habilitar(txPlaca1, false);
        habilitar(txUF9, false);
        habilitar(txRNTC1, false);
        habilitar(tabelaReboque, false);
    }

}
