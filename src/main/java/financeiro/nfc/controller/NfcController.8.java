package financeiro.nfc.controller;
import norvotor.ui.metodos.Validacao;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FXMLResources;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import norvotor.ui.util.pesquisa.service.PesquisaService;
import financeiro.nfc.model.PedidoProdutoNfeModel;
import fiscal.nfe.ProdutoList;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class NfcController {

    private Stage stage;

    @FXML
    private TextField txProd3;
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
    private TextField qNota;
    @FXML
    private TextField qPagamento;
    @FXML
    private TextField qTroco;

    private final ObservableList<List<String>> relacaoPagamento = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoDuplicata = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoVolume = FXCollections.observableArrayList();
    /**
     * Parallel to relacaoVolume: entry i holds the seals of volume i. Every add or remove on
     * relacaoVolume must make the same change here, or seals end up on the wrong volume.
     */
    private final List<List<String>> relacaoLacreVolume = new ArrayList<>();

    private PesquisaService pesquisaProdutoNfe;
    private PesquisaService pesquisaProdutoPedidoNfe;
    private PedidoProdutoNfeModel produtoPedidoAtual;

    @FXML
    private TextField txValor;
    @FXML
    private TextField txNumeroFatura;
    @FXML
    private TextField txValorTotalNota2;
    @FXML
    private DatePicker txDataVencimento;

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
    private TableView<List<String>> tabelaVolume;

    private void incluirVolume() {
        // Quantity, net weight and gross weight are required. Species, brand and numbering may be
        // empty.
        if (texto(txQuantidade).isBlank()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Informe a quantidade");
            focar(txQuantidade);
            return;
        }
        if (texto(txPesoLiquido).isBlank()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Informe o peso líquido");
            focar(txPesoLiquido);
            return;
        }
        if (texto(txPesoBruto).isBlank()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Informe a peso bruto");
            focar(txPesoBruto);
            return;
        }
        // Column order: 0 number, 1 quantity, 2 species, 3 brand, 4 numbering, 5 net weight, 6
        // gross weight. renumerarVolumes pads to this width.
        List<String> volume = new ArrayList<>();
        volume.add(String.valueOf(relacaoVolume.size() + 1));
        volume.add(texto(txQuantidade));
        // Locale.ROOT keeps upper-casing the same whatever the default locale is; Turkish, for
        // example, maps i differently.
        volume.add(texto(txEspecie).toUpperCase(Locale.ROOT));
        volume.add(texto(txMarca).toUpperCase(Locale.ROOT));
        volume.add(texto(txNumeracao).toUpperCase(Locale.ROOT));
        volume.add(texto(txPesoLiquido));
        volume.add(texto(txPesoBruto));
        relacaoVolume.add(volume);
        // Adds an empty seal list at the same index as the new volume, keeping the two lists the
        // same length.
        relacaoLacreVolume.add(new ArrayList<>());
        texto(txQuantidade, "");
        texto(txEspecie, "");
        texto(txMarca, "");
        texto(txNumeracao, "");
        texto(txPesoLiquido, "");
        texto(txPesoBruto, "");
        focar(txQuantidade);
    }

    private ContextMenu menuNotaRef() {
        MenuItem deletar = new MenuItem("Deletar");
        deletar.setOnAction(e -> deletarNotaRefSelecionada());
        return new ContextMenu(deletar);
    }

    private ContextMenu menuVolume() {
        MenuItem detalhes = new MenuItem("Detalhes lacres");
        detalhes.setOnAction(e -> abrirDetalhesLacresVolume());
        MenuItem deletar = new MenuItem("Deletar");
        deletar.setOnAction(e -> deletarVolumeSelecionado());
        ContextMenu menu = new ContextMenu();
        menu.getItems().addAll(detalhes, deletar);
        return menu;
    }

    private ContextMenu menuPagamento() {
        MenuItem deletar = new MenuItem("Deletar");
        deletar.setOnAction(e -> deletarPagamentoSelecionado());
        return new ContextMenu(deletar);
    }

    private ContextMenu menuDuplicata() {
        MenuItem deletar = new MenuItem("Delete");
        deletar.setOnAction(e -> deletarDuplicataSelecionada());
        return new ContextMenu(deletar);
    }

    private void abrirDetalhesLacresVolume() {
        // A selection index of -1 (nothing selected) or one past the list is rejected before any
        // list access.
        int row = tabelaVolume.getSelectionModel().getSelectedIndex();
        if (row < 0 || row >= relacaoVolume.size()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Selecione um volume.");
            return;
        }
        // Normalizes first so that get(row) below always has an entry for any valid volume row.
        normalizarLacresVolume();
        // This is the stored list object itself, not a copy, so the dialog receives the same list
        // this controller keeps.
        List<String> lacres = relacaoLacreVolume.get(row);
        try {
            new JanelaAuxiliar(stage()).show("Detalhes lacres", "/fxml/financeiro/extrairnfe/volumeTransportado.fxml",
                    controller -> controller.inicializar(lacres));
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(owner(), "Erro ao abrir lacres", e.getMessage());
            }
        }
    }

    private void deletarVolumeSelecionado() {
        int row = tabelaVolume.getSelectionModel().getSelectedIndex();
        if (row < 0 || row >= relacaoVolume.size()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Selecione um volume para deletar.");
            return;
        }
        relacaoVolume.remove(row);
        // The guard stops an out-of-range removal if the seal list had fallen shorter than the
        // volume list. renumerarVolumes then pads or trims it back into step.
        if (row < relacaoLacreVolume.size()) {
            relacaoLacreVolume.remove(row);
        }
        renumerarVolumes();
    }

    /**
     * Renumbers column 0 as 1..n after a removal, so numbers stay contiguous. incluirVolume relies
     * on this when it numbers a new row as size + 1. For example, deleting row 2 of 3 turns the
     * numbers 1,3 into 1,2.
     */
    private void renumerarVolumes() {
        for (int i = 0; i < relacaoVolume.size(); i++) {
            // Works on a copy and pads it to the 7 columns incluirVolume writes. This means set(0,
            // ...) never fails on a short row, and set(i, ...) replaces the element so the table
            // sees a change.
            List<String> volume = new ArrayList<>(relacaoVolume.get(i));
            while (volume.size() < 7) {
                volume.add("");
            }
            volume.set(0, String.valueOf(i + 1));
            relacaoVolume.set(i, volume);
        }
        normalizarLacresVolume();
    }

    /**
     * Pads with empty lists or trims from the end until the seal list has exactly one entry per
     * volume.
     */
    private void normalizarLacresVolume() {
        while (relacaoLacreVolume.size() < relacaoVolume.size()) {
            relacaoLacreVolume.add(new ArrayList<>());
        }
        while (relacaoLacreVolume.size() > relacaoVolume.size()) {
            relacaoLacreVolume.remove(relacaoLacreVolume.size() - 1);
        }
    }

    private void abrirProdutoNfe(ProdutoList produto, int row, boolean editar) {
        try {
            new JanelaAuxiliar(stage()).showComPerfilTelaPrincipal("Produto NF-e", "/fxml/financeiro/extrairnfe/produtoNfe.fxml",
                    (ProdutoNfeController controller) -> {
                        controller.configurarNotaFiscal(this);
                        // In edit mode the product replaces the entry at row. Otherwise it is
                        // loaded as a new addition and the screen is focused.
                        if (editar) {
                            controller.atualizarProduto(produto, row);
                        } else {
                            controller.carregarProdutoADD(produto);
                            controller.focus();
                        }
                    });
        } catch (Exception e) {
            // Exceptions with a null or blank message are dropped without any alert.
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(owner(), "Erro ao abrir Produto NF-e", e.getMessage());
            }
        }
    }

    /**
     * Created once and cached. With no stage it returns null without caching, so a later call can
     * still create it.
     */
    private PesquisaService pesquisaProdutoNfe() {
        if (pesquisaProdutoNfe != null) {
            return pesquisaProdutoNfe;
        }
        Stage ownerStage = stage();
        if (ownerStage == null) {
            return null;
        }
        pesquisaProdutoNfe = new PesquisaService(ownerStage) {
            @Override
            public void codBalanca() {
            }

            @Override
            public void execultarAposPesquisaDinamicofinal(ItemPesquisado itemRetorno) {
                // Clears the search field, then opens the product screen in add mode; row -1 means
                // no existing row.
                ProdutoList produto = NfcController.this.criarProdutoPesquisa(itemRetorno);
                NfcController.this.texto(NfcController.this.txProd3, "");
                NfcController.this.abrirProdutoNfe(produto, -1, false);
            }
        };
        return pesquisaProdutoNfe;
    }

    private PesquisaService pesquisaProdutoPedidoNfe() {
        if (pesquisaProdutoPedidoNfe != null) {
            return pesquisaProdutoPedidoNfe;
        }
        Stage ownerStage = stage();
        if (ownerStage == null) {
            return null;
        }
        pesquisaProdutoPedidoNfe = new PesquisaService(ownerStage) {
            @Override
            public void codBalanca() {
            }

            @Override
            public void execultarAposPesquisaDinamicofinal(ItemPesquisado itemRetorno) {
                // Reads the current order line when the search returns, not when the service was
                // created. If none is set, the result is ignored.
                PedidoProdutoNfeModel itemPedido = NfcController.this.produtoPedidoAtual;
                if (itemPedido != null) {
                    NfcController.this.preencherDetalheProdutoPedidoAuto(itemRetorno, itemPedido);
                }
            }
        };
        return pesquisaProdutoPedidoNfe;
    }

    private void preencherDetalheProdutoPedidoAuto(ItemPesquisado itemRetorno, PedidoProdutoNfeModel itemPedido) {
        try {
            ProdutoList produto = criarProdutoPesquisa(itemRetorno);
            aplicarDadosPedido(produto, itemPedido);
            adicionarProdutoPedidoComCalculo(produto);
        } catch (Exception e) {
            // The message may be null here, unlike the other handlers, which skip the alert for a
            // null or blank message.
            Alerta.mostrarAlerta(owner(), "Erro ao carregar produto do pedido", e.getMessage());
        }
    }

    /**
     * Quantity, price, discount and surcharge come from the order line. Freight and insurance are
     * always reset to zero.
     */
    private void aplicarDadosPedido(ProdutoList produto, PedidoProdutoNfeModel itemPedido) {
        BigDecimal quantidade = valorDecimal(itemPedido.getQuantidade());
        BigDecimal preco = valorDecimal(itemPedido.getPreco());
        produto.setPrecoUnitario(preco);
        produto.setValorComercial(preco);
        produto.setQuantTrib(quantidade);
        produto.setValorTrib(preco);
        produto.setSeguro(BigDecimal.ZERO);
        produto.setDesc(valorDecimal(itemPedido.getDesconto()));
        produto.setFrete(BigDecimal.ZERO);
        produto.setOutrasDesp(valorDecimal(itemPedido.getAcrescimo()));
        produto.setQuantidade(quantidade);
        // The gross total is truncated, not rounded, to 4 decimals. For example, 1.99 × 0.333 =
        // 0.66267 becomes 0.6626.
        produto.setValorTotalBruto(preco.multiply(quantidade).setScale(4, RoundingMode.DOWN));
    }

    /**
     * Loads the product screen without showing it and lets its controller add the product itself.
     * Load failures propagate to the caller's alert.
     */
    private void adicionarProdutoPedidoComCalculo(ProdutoList produto) throws Exception {
        FXMLLoader loader = FXMLResources.loader("/fxml/financeiro/extrairnfe/produtoNfe.fxml");
        loader.load();
        ProdutoNfeController controller = loader.getController();
        controller.configurarNotaFiscal(this);
        controller.carregarProdutoADD(produto);
        controller.focus();
        controller.adicionarAutomaticamente();
    }

    /**
     * A null item yields a bare ProdutoList with none of the setters below applied.
     */
    private ProdutoList criarProdutoPesquisa(ItemPesquisado item) {
        ProdutoList produto = new ProdutoList();
        if (item == null) {
            return produto;
        }
        BigDecimal preco = valorDecimal(item.getPreco());
        // A searched product always starts with quantity 1, so the gross total equals the unit
        // price, unscaled.
        BigDecimal quantidade = BigDecimal.ONE;
        String unidade = valorOuPadrao(item.getUnidadeComercial(), "UN");
        String codBarras = valorTexto(item.getCodBarras());
        String codItem = valorTexto(item.getCodProduto());

        produto.setIdItem(String.valueOf(item.getIdProduto()));
        produto.setProduto(valorTexto(item.getProduto()).toUpperCase(Locale.ROOT));
        produto.setCaracteristica(valorTexto(item.getCaracteristica()));
        produto.setAplicacao(valorTexto(item.getAplicacao()));
        produto.setFabricante(valorTexto(item.getFabricante()));
        produto.setLocalizacao(valorTexto(item.getLocalizacao()));

        produto.setUniComercial(unidade);
        produto.setUniComercTrib(unidade);
        produto.setPrecoUnitario(preco);
        produto.setValorComercial(preco);
        produto.setQuantTrib(quantidade);
        produto.setValorTrib(preco);
        produto.setSeguro(BigDecimal.ZERO);
        produto.setDesc(BigDecimal.ZERO);
        produto.setFrete(BigDecimal.ZERO);
        produto.setOutrasDesp(BigDecimal.ZERO);
        produto.setQuantidade(quantidade);
        produto.setValorTotalBruto(preco.multiply(quantidade));

        // The EAN is filled only when the barcode passes validation. Otherwise both EAN fields are
        // blank, and a blank item code falls back to the barcode.
        if (Validacao.isValidoSemZeroEAN13(codBarras)) {
            produto.setEan(codBarras);
            produto.setEanTrib(codBarras);
        } else {
            produto.setEan("");
            produto.setEanTrib("");
            if (codItem.isBlank()) {
                codItem = codBarras;
            }
        }
        // The item code is cut to at most 60 characters.
        produto.setCodItem(codItem.length() > 60 ? codItem.substring(0, 60) : codItem);
        produto.setNCM(valorTexto(item.getNcm()));
        produto.setCEST(valorTexto(item.getCest()));
        produto.setCFOP(valorTexto(item.getCfop()));
        produto.setOrigem(valorTexto(item.getOrigem()));
        produto.setCstIcms(valorTexto(item.getCst()));
        produto.setIcmsAliq(valorDecimal(item.getAliqIcms()));
        produto.setIcmsredbc(valorDecimal(item.getReducaoBcIcms()));
        produto.setIcmsmodbc(item.getIndexModDetBcIcms());
        produto.setIcmsAliqST(valorDecimal(item.getAliqIcmsSt()));
        produto.setIcmsredbcst(valorDecimal(item.getReducaoBcIcmsSt()));
        produto.setIcmsmodbcSt(item.getIndexModDetBcIcmsSt());
        produto.setIcmsMVAST(valorDecimal(item.getMargValorAdicSt()));
        // Tax bases and computed tax values start at zero, while rates and CSTs are copied from
        // the item. The values are left for the product screen to calculate.
        produto.setBcICMS(BigDecimal.ZERO);
        produto.setBcICMSST(BigDecimal.ZERO);
        produto.setICMSValor(BigDecimal.ZERO);
        produto.setICMSValorST(BigDecimal.ZERO);
        produto.setIcmsCred(BigDecimal.ZERO);
        produto.setIcmsaliqCreditoSn(BigDecimal.ZERO);

        produto.setIPIAtivo(false);
        produto.setCstIpi(valorTexto(item.getGrupoIpi()));
        produto.setIPIBC(BigDecimal.ZERO);
        produto.setIPIPorcentagem(valorDecimal(item.getAliqPercentualIpi()));
        produto.setIPIReais(valorDecimal(item.getAliqReaisIpi()));
        produto.setIPIValor(BigDecimal.ZERO);

        produto.setCstPis(valorTexto(item.getGrupoPis()));
        produto.setPisBc(BigDecimal.ZERO);
        produto.setPisPorcentagem(valorDecimal(item.getAliqPercentualPis()));
        produto.setPisReais(valorDecimal(item.getAliqReaisPis()));
        produto.setPisValor(BigDecimal.ZERO);

        produto.setCstCofins(valorTexto(item.getGrupoCofins()));
        produto.setCofinsBC(BigDecimal.ZERO);
        produto.setCofinsPorcentagem(valorDecimal(item.getAliqPercentualCofins()));
        produto.setCofinsReais(valorDecimal(item.getAliqReaisCofins()));
        produto.setCofinsValor(BigDecimal.ZERO);

        produto.setIIBc(BigDecimal.ZERO);
        produto.setIIDescAduaneiras(BigDecimal.ZERO);
        produto.setIIIOF(BigDecimal.ZERO);
        produto.setIIPorcentagem(BigDecimal.ZERO);
        produto.setIIValor(BigDecimal.ZERO);

        produto.setBaseCalculo(BigDecimal.ZERO);
        produto.setcBenefFiscal(valorTexto(item.getCbenef()));
        produto.setcProdANP(valorTexto(item.getAnp()));
        produto.setDescANP(valorTexto(item.getDescAnp()));
        return produto;
    }

    private void fazerCalculoTotais() {
        BigDecimal vST, vProduto, vFrete, vSeg, vDesc, vII, vIPI, vPIS, vCOFINS, vOutro,
                vNF, vTotTrib, vBC, vICMS, vICMSDeston;

        somaProduto(item -> item.getVICMSUFDest());
        // Relieved ICMS, II and total-tax are not summed from the items; they are always zero
        // here.
        vICMSDeston = BigDecimal.ZERO;
        vBC = somaProduto(item -> item.getBcICMS());
        vICMS = somaProduto(item -> item.getICMSValor());
        BigDecimal vBCST = somaProduto(item -> item.getBcICMSST());
        vST = somaProduto(item -> item.getICMSValorST());
        vProduto = somaProduto(item -> item.getValorTotalBruto());
        vFrete = somaProduto(item -> item.getFrete());
        vSeg = somaProduto(item -> item.getSeguro());
        vDesc = somaProduto(item -> item.getDesc());
        vII = BigDecimal.ZERO;
        vIPI = somaProduto(item -> item.getIPIValor());
        vPIS = somaProduto(item -> item.getPisValor());
        vCOFINS = somaProduto(item -> item.getCofinsValor());
        vOutro = somaProduto(item -> item.getOutrasDesp());
        vTotTrib = BigDecimal.ZERO;

        // Note total = products + freight + insurance + other + ICMS ST + II + IPI − discount −
        // relieved ICMS. For example, 100 + 10 + 0 + 5 + 0 + 0 + 3 − 8 − 0 = 110.
        vNF = vProduto.add(vFrete)
                .add(vSeg)
                .add(vOutro)
                .add(vST)
                .add(vII)
                .add(vIPI)
                .subtract(vDesc)
                .subtract(vICMSDeston);

        textoValor(txBaseDeCal3, vBC);
        textoValor(txTotalICMS3, vICMS);
        textoValor(txTotalICMSDesconerado3, vICMSDeston);
        textoValor(txBCICMSST3, vBCST);
        textoValor(txTotalICMSST3, vST);
        textoValor(txTotalProdutoServ3, vProduto);
        textoValor(txTotalFrete3, vFrete);
        textoValor(txTotalSeguro3, vSeg);
        textoValor(txTotalDesconto3, vDesc);
        textoValor(txTotalII3, vII);
        textoValor(txTotalIPI3, vIPI);
        textoValor(txPIS3, vPIS);
        textoValor(txCOFINS3, vCOFINS);
        textoValor(txOutrasDespesas3, vOutro);
        textoValor(txTotalDoTrib3, vTotTrib);
        textoValor(txTotalNota3, vNF);
        // These three totals are always written as zero.
        textoValor(txTotalICMSPartilha3, BigDecimal.ZERO);
        textoValor(txTotalICMSDest3, BigDecimal.ZERO);
        textoValor(txTotalICMSFCP3, BigDecimal.ZERO);
        textoValor(txValorTotalNota1, vNF);
        textoValor(txValorTotalNota2, vNF);

        // Recomputes payment and change from the new note total, so they follow every
        // recalculation.
        calculoPagamento(vNF);
    }

    private void calculoPagamento(BigDecimal totalNota) {
        BigDecimal total = valorDecimal(totalNota);
        // Payments are the sum of column 1 of each payment row.
        BigDecimal pagamento = somarColuna(relacaoPagamento, 1);
        BigDecimal troco = calcularTroco(total, pagamento);
        textoValor(qNota, total);
        textoValor(qPagamento, pagamento);
        textoValor(qTroco, troco);
    }

    /**
     * Null inputs count as zero. Change is never negative: total 100 with payments 120 gives 20,
     * and payments 80 gives 0.
     */
    static BigDecimal calcularTroco(BigDecimal totalNota, BigDecimal totalPagamentos) {
        BigDecimal total = totalNota == null ? BigDecimal.ZERO : totalNota;
        BigDecimal pagamentos = totalPagamentos == null ? BigDecimal.ZERO : totalPagamentos;
        BigDecimal troco = pagamentos.subtract(total);
        return troco.signum() < 0 ? BigDecimal.ZERO : troco;
    }

    private void incluirPg() {
        if (texto(txNumeroFatura).isBlank()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Informe o número da fatura");
            focar(txNumeroFatura);
            return;
        }
        if (texto(txValor).isBlank()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Informe o valor da duplicata");
            focar(txValor);
            return;
        }
        BigDecimal valor = decimal(txValor);
        List<String> linha = new ArrayList<>();
        // The row is appended to relacaoDuplicata as installment number, due date and formatted
        // value. The number is size + 1, so it follows the current row count.
        linha.add(numeroParcela(relacaoDuplicata.size() + 1));
        linha.add(FormatGeral.formatoData(dataDuplicataSelecionada()));
        linha.add(FormatGeral.formatoDinheiro(valor));
        relacaoDuplicata.add(linha);
        // Resets the due date to today and clears the value, leaving the invoice number in place
        // for the next installment.
        setDataVencimentoHoje();
        texto(txValor, "");
        focar(txDataVencimento);
    }

}
