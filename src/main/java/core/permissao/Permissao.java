/*
 * Holds the application's access flags and a few sales settings as private or public static
 * fields, each read and written through static getter and setter pairs, so every caller shares one
 * copy for the whole process. Nothing here loads or saves values: some other code must call the
 * setters before the getters return anything but the field initializers. Most accessors pass
 * values straight through, with two exceptions. setTituloOrcamento normalizes its input through
 * normalizarTituloOrcamento. isPermImpressaoEtiqueta reports the inverse of what its setter
 * stored.
 */
package core.permissao;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Every member is static, so nothing is stored per instance; code that creates a Permissao object
 * and calls its methods still reads and writes the same shared fields.
 */
public class Permissao {

        /**
         * Returns the field declared with the other BigDecimal settings, which starts at
         * BigDecimal.ZERO. It stays non-null until setLimiteCreditoClienteCadast passes null.
         * BigDecimal is immutable, so handing out the shared reference cannot change the stored
         * value.
         */
        public static BigDecimal getLimiteCreditoClienteCadast() {
            return limiteCreditoClienteCadast;
        }

        /**
         * The backing field is part of the large boolean declaration and starts false, like the
         * other flags there.
         */
        public static boolean isPermitirAcessoMutuo() {
                    return permitirAcessoMutuo;
                }

                /**
                 * The parameter has the same name as the field, so the Permissao qualifier is what
                 * makes this a write to the static field; without it the line would assign the
                 * parameter to itself and the field would keep its old value.
                 */
                public static void setPermitirAcessoMutuo(boolean permitirAcessoMutuo) {
                    Permissao.permitirAcessoMutuo = permitirAcessoMutuo;
                }
                /**
                 * Starts false and has no initializer; it changes only through setPixNaTela.
                 */
                private static boolean pixNaTela;
                /**
                 * Starts null, so getTokenMercadoPago returns null until the setter is called with
                 * a value.
                 */
                private static String tokenMercadoPago;

                public static boolean isPixNaTela() {
                    return pixNaTela;
                }

                public static void setPixNaTela(boolean pixNaTela) {
                    Permissao.pixNaTela = pixNaTela;
                }

                public static String getTokenMercadoPago() {
                    return tokenMercadoPago;
                }

                /**
                 * Stores the argument as given, including null or an empty string; no format or
                 * length check is made here.
                 */
                public static void setTokenMercadoPago(String tokenMercadoPago) {
                    Permissao.tokenMercadoPago = tokenMercadoPago;
                }

    /**
     * Replaces the ZERO default; passing null makes getLimiteCreditoClienteCadast return null from
     * then on.
     */
    public static void setLimiteCreditoClienteCadast(BigDecimal limiteCreditoClienteCadast) {
            Permissao.limiteCreditoClienteCadast = limiteCreditoClienteCadast;
        }

        /**
         * None of these booleans has an initializer, so all start false and a flag reads true only
         * after its setter stores true. Each flag stands alone: this class derives none from
         * another, so setting permAdminstrador, permMenuAdm or any other flag changes no other
         * value. The identifier editarPreço contains a non-ASCII letter, so the source must be
         * compiled with the encoding it was saved in.
         */
        private static boolean permWelvivioImpressora, permAbrirPedidoEdicao, permVisualFechamento,  permCancelarPedidoFaturado, permNotificarClienteDebito, permBloquearClienteDebito, permCliente, permAvisoNegativo, permSemEstoque, permvendaLORLANEX, permvEmitirCupomFiscalAuto, permAdminstrador,
                solicitarDadosCartao, obrigarDadosCartao,
                permEditarCadProd, permVender, permEditarCadProdX,
                permEditarCadProdXX, permEditarCliente, permEditarClienteX,
                permEditarForn, permPromocao, permFuncaoWelvivio, permTransferenciaPedidoWelvivio, permRelPedidoWelvivio, permRelClienteFornecedorWelvivio, permRelFechamentoCaixaWelvivio,
                permRelInventarioWelvivio, permStatusUltimateWelvivio, permExcluirStatusUltimateWelvivio, permDeletarDuplicata, permRenegociarDuplicata, permDescDupRec, permRelFaturamento, permRelProdutoVend, permRelFechamentoCx,
                permRelInventario, permRelPedido, permRelAtualCadProd, permRelEntEstoque,
                permRelEstornoProdVend, permRelTrocasRealizada,
                permRelCreditoLoja, permRelProdDef, permRelTodasComissao, permRelLoteValidade, permRelCliente,
                permRelCheque, permRelDRE, permMenuAdm, permLicSistema, permDadosEmpresa,
                permCadastrarFunc, permEditarFunc, permGerarCartaoFunc, permAcessoRestAcesso, permBancoDado, permConfNFCe, permPDVDireto, permRelFluxoCompCartao,
                permRelComissaoPropria,
                permImprimirSegViaCupom, TransfPedEmCupomFiscal,
                permFechamentoCx, permEstornoProduto,
                permConcluirDevolucao, permBaixaProdutoD, permPDV, permFor, permProduto, permEstoque, permPreco, permRelatorio, permClienteRelatorio,
                permClienteCredito, permFornecedorDetalhes, permProdutoDetalhes, permOS, permDesc, permCupomFiscal,
                permCupomNaoFiscal, permOrdemCompra, permComissao, permNFCont, permGaveta, permSolicitarCliente,
                permSolicitarClienteObrigatorio, permSolicitarVendedor, permSolicitarVendedorObrigatorio,
                permImpressaoEtiqueta, permCargaBalanca, permRecCartao, permDeletarItemPDV,
                permDeletarPedidoAbertoPDV, permfuncaoLORLANEX,
                permitirAcessoMutuo, editarPreço, permAjuste, permDuplicatas, permDesp, permNFe, visualizarComissoesTodosUsuarios;

        /**
         * The "= BigDecimal.ZERO" initializer belongs only to limiteCreditoClienteCadast.
         * fixaAcres and descontoMax start null, so getFixaAcres() and getDescontoMax() return null
         * until their setters run, and arithmetic on those results fails with a
         * NullPointerException before then.
         */
        private static BigDecimal fixaAcres, descontoMax, limiteCreditoClienteCadast = BigDecimal.ZERO;
        /**
         * Serves both as the starting title and as the value normalizarTituloOrcamento returns for
         * null or blank input, so the two cases always agree.
         */
        private static final String TITULO_ORCAMENTO_PADRAO = "ORCAMENTO";
        /**
         * Unlike tituloOrcamento, this title is never normalized; setTituloAcrescimo stores
         * exactly what it receives.
         */
        private static String tituloAcrescimo = "Acréscimo";
        /**
         * The starting value is already in normalized form (trimmed, single-spaced, upper case),
         * so the getter returns the same shape before and after any call to setTituloOrcamento.
         */
        private static String tituloOrcamento = TITULO_ORCAMENTO_PADRAO;

        /**
         * Built from the string "1.1", so the value is exactly 1.1 with scale 1; new
         * BigDecimal(1.1) from a double would carry the binary rounding error of that double
         * instead.
         */
        private static BigDecimal taxa = new BigDecimal("1.1");

        /**
         * This field is public and not final, so code can assign it directly as well as through
         * setNFCeContigencia; both paths write the same shared field. It starts false.
         */
        public static boolean NFCeContigencia;

        /**
         * The only boolean here that starts true. It is public as well, so direct writes and
         * setBuscaAvancadaQuantidade change the same value.
         */
        public static boolean buscaAvancadaQuantidade = true;

        public static boolean isBuscaAvancadaQuantidade() {
            return buscaAvancadaQuantidade;
        }

        public static void setBuscaAvancadaQuantidade(boolean buscaAvancadaQuantidade) {
            Permissao.buscaAvancadaQuantidade = buscaAvancadaQuantidade;
        }

        /**
         * Returns null until setFixaAcres has stored a value, because the field has no
         * initializer.
         */
        public static BigDecimal getFixaAcres() {
            return fixaAcres;
        }

        /**
         * Accepts null, which puts the field back into its initial unset state.
         */
        public static void setFixaAcres(BigDecimal fixaAcres) {
            Permissao.fixaAcres = fixaAcres;
        }

        /**
         * Returns null until setDescontoMax has stored a value; callers comparing a discount
         * against it must handle that case.
         */
        public static BigDecimal getDescontoMax() {
            return descontoMax;
        }

        /**
         * Stores the value without any range check, so negative or very large limits are kept as
         * given.
         */
        public static void setDescontoMax(BigDecimal descontoMax) {
            Permissao.descontoMax = descontoMax;
        }

        public static String getTituloAcrescimo() {
            return tituloAcrescimo;
        }

        /**
         * No trimming, case change or null check is applied here, so a null argument makes
         * getTituloAcrescimo return null.
         */
        public static void setTituloAcrescimo(String tituloAcrescimo) {
            Permissao.tituloAcrescimo = tituloAcrescimo;
        }

        /**
         * Never returns null: the field starts at the default title and is only assigned from
         * normalizarTituloOrcamento, which never returns null.
         */
        public static String getTituloOrcamento() {
            return tituloOrcamento;
        }

        /**
         * Every stored title passes through normalization first. For example,
         * setTituloOrcamento(null) or setTituloOrcamento("   ") stores "ORCAMENTO".
         */
        public static void setTituloOrcamento(String tituloOrcamento) {
            Permissao.tituloOrcamento = normalizarTituloOrcamento(tituloOrcamento);
        }

        /**
         * Public and free of side effects, so other code can preview a title in the form the
         * setter would store it. Example: "  pedido   de\nvenda " becomes "  pedido   de venda "
         * after the first replacement. Trimming gives "pedido   de venda", collapsing gives
         * "pedido de venda", and the result is "PEDIDO DE VENDA".
         */
        public static String normalizarTituloOrcamento(String tituloOrcamento) {
            // The blank check runs before any rewriting, so input made only of whitespace falls
            // back to the default rather than producing an empty title.
            if (tituloOrcamento == null || tituloOrcamento.isBlank()) {
                return TITULO_ORCAMENTO_PADRAO;
            }
            // Carriage returns, newlines and tabs are turned into spaces first, so a title copied
            // with line breaks ends up on one line. Trimming then drops leading and trailing
            // spaces, and any run of two or more whitespace characters becomes one space.
            // Locale.ROOT keeps upper-casing the same whatever the machine's default locale, which
            // matters for letters such as the Turkish dotted i.
            return tituloOrcamento.replaceAll("[\\r\\n\\t]+", " ")
                    .trim()
                    .replaceAll("\\s{2,}", " ")
                    .toUpperCase(Locale.ROOT);
        }

        /**
         * Returns 1.1 until setTaxa changes it; the shared instance is immutable, so callers
         * cannot alter it through this reference.
         */
        public static BigDecimal getTaxa() {
            return taxa;
        }

        /**
         * Accepts null, which replaces the 1.1 default and makes getTaxa return null.
         */
        public static void setTaxa(BigDecimal taxa) {
            Permissao.taxa = taxa;
        }

        /**
         * Reads the public field, so it also reflects values that code assigned directly without
         * going through the setter.
         */
        public static boolean isNFCeContigencia() {
            return NFCeContigencia;
        }

        public static void setNFCeContigencia(boolean NFCeContigencia) {
            Permissao.NFCeContigencia = NFCeContigencia;
        }

        public static boolean isPermRelFluxoCompCartao() {
            return permRelFluxoCompCartao;
        }

        /**
         * This parameter name differs from the field name, so the plain assignment reaches the
         * static field without a class qualifier. Setters whose parameter shares the field's name
         * need the Permissao prefix instead.
         */
        public static void setPermRelFluxoCompCartao(boolean permRelFluxoCompCartao1) {
            permRelFluxoCompCartao = permRelFluxoCompCartao1;
        }

        /**
         * The accessor names carry the same non-ASCII letter as the field, so callers must spell
         * them with that exact character.
         */
        public static boolean isEditarPreço() {
            return editarPreço;
        }

        public static void setEditarPreço(boolean editarPreço) {
            Permissao.editarPreço = editarPreço;
        }

        public static boolean isPermAjuste() {
            return permAjuste;
        }

        public static void setPermAjuste(boolean permAjuste) {
            Permissao.permAjuste = permAjuste;
        }

        public static boolean isPermWelvivioImpressora() {
            return permWelvivioImpressora;
        }

        public static void setPermWelvivioImpressora(boolean permWelvivioImpressora1) {
            permWelvivioImpressora = permWelvivioImpressora1;
        }

        public static boolean isPermAbrirPedidoEdicao() {
            return permAbrirPedidoEdicao;
        }

        public static void setPermAbrirPedidoEdicao(boolean permAbrirPedidoEdicao1) {
            permAbrirPedidoEdicao = permAbrirPedidoEdicao1;
        }

        public static boolean isPermVisualFechamento() {
            return permVisualFechamento;
        }

        public static void setPermVisualFechamento(boolean permVisualFechamento1) {
            permVisualFechamento = permVisualFechamento1;
        }

        public static boolean isPermCancelarPedidoFaturado() {
            return permCancelarPedidoFaturado;
        }

        public static void setPermCancelarPedidoFaturado(boolean permCancelarPedidoFaturado1) {
            permCancelarPedidoFaturado = permCancelarPedidoFaturado1;
        }

        public static boolean isPermNotificarClienteDebito() {
            return permNotificarClienteDebito;
        }

        public static void setPermNotificarClienteDebito(boolean permNotificarClienteDebito1) {
            permNotificarClienteDebito = permNotificarClienteDebito1;
        }

        public static boolean isPermBloquearClienteDebito() {
            return permBloquearClienteDebito;
        }

        public static void setPermBloquearClienteDebito(boolean permBloquearClienteDebito1) {
            permBloquearClienteDebito = permBloquearClienteDebito1;
        }

        public static boolean isPermCliente() {
            return permCliente;
        }

        public static void setPermCliente(boolean permCliente1) {
            permCliente = permCliente1;
        }

        public static boolean isPermAvisoNegativo() {
            return permAvisoNegativo;
        }

        public static void setPermAvisoNegativo(boolean permAvisoNegativo1) {
            permAvisoNegativo = permAvisoNegativo1;
        }

        public static boolean isPermSemEstoque() {
            return permSemEstoque;
        }

        public static void setPermSemEstoque(boolean permSemEstoque1) {
            permSemEstoque = permSemEstoque1;
        }

        public static boolean isPermvendaLORLANEX() {
            return permvendaLORLANEX;
        }

        public static void setPermvendaLORLANEX(boolean permvendaLORLANEX1) {
            permvendaLORLANEX = permvendaLORLANEX1;
        }

        public static boolean isPermvEmitirCupomFiscalAuto() {
            return permvEmitirCupomFiscalAuto;
        }

        public static void setPermvEmitirCupomFiscalAuto(boolean permvEmitirCupomFiscalAuto1) {
            permvEmitirCupomFiscalAuto = permvEmitirCupomFiscalAuto1;
        }

        /**
         * Reading this flag as true does not grant anything else in this class; each other getter
         * still returns only its own stored value.
         */
        public static boolean isPermAdminstrador() {
            return permAdminstrador;
        }

        public static void setPermAdminstrador(boolean permAdminstrador1) {
            permAdminstrador = permAdminstrador1;
        }

        public static boolean isPermEditarCadProd() {
            return permEditarCadProd;
        }

        public static void setPermEditarCadProd(boolean permEditarCadProd1) {
            permEditarCadProd = permEditarCadProd1;
        }

        public static boolean isPermVender() {
            return permVender;
        }

        public static void setPermVender(boolean permVender1) {
            permVender = permVender1;
        }

        public static boolean isPermEditarCadProdX() {
            return permEditarCadProdX;
        }

        public static void setPermEditarCadProdX(boolean permEditarCadProdX1) {
            permEditarCadProdX = permEditarCadProdX1;
        }

        /**
         * This flag and the one-X flag are separate fields; storing one leaves the other
         * unchanged.
         */
        public static boolean isPermEditarCadProdXX() {
            return permEditarCadProdXX;
        }

        public static void setPermEditarCadProdXX(boolean permEditarCadProdXX1) {
            permEditarCadProdXX = permEditarCadProdXX1;
        }

        public static boolean isPermEditarCliente() {
            return permEditarCliente;
        }

        public static void setPermEditarCliente(boolean permEditarCliente1) {
            permEditarCliente = permEditarCliente1;
        }

        /**
         * Kept independently of permEditarCliente; both, either or neither may be true.
         */
        public static boolean isPermEditarClienteX() {
            return permEditarClienteX;
        }

        public static void setPermEditarClienteX(boolean permEditarClienteX1) {
            permEditarClienteX = permEditarClienteX1;
        }

        public static boolean isPermEditarForn() {
            return permEditarForn;
        }

        public static void setPermEditarForn(boolean permEditarForn1) {
            permEditarForn = permEditarForn1;
        }

        public static boolean isPermPromocao() {
            return permPromocao;
        }

        public static void setPermPromocao(boolean permPromocao1) {
            permPromocao = permPromocao1;
        }

        public static boolean isPermFuncaoWelvivio() {
            return permFuncaoWelvivio;
        }

        public static void setPermFuncaoWelvivio(boolean permFuncaoWelvivio1) {
            permFuncaoWelvivio = permFuncaoWelvivio1;
        }

        public static boolean isPermTransferenciaPedidoWelvivio() {
            return permTransferenciaPedidoWelvivio;
        }

        /**
         * Writes permTransferenciaPedidoWelvivio; the parameter name permitido differs from the
         * field, so no qualifier is needed.
         */
        public static void setPermTransferenciaPedidoWelvivio(boolean permitido) {
            permTransferenciaPedidoWelvivio = permitido;
        }

        public static boolean isPermRelPedidoWelvivio() {
            return permRelPedidoWelvivio;
        }

        public static void setPermRelPedidoWelvivio(boolean permitido) {
            permRelPedidoWelvivio = permitido;
        }

        public static boolean isPermRelClienteFornecedorWelvivio() {
            return permRelClienteFornecedorWelvivio;
        }

        public static void setPermRelClienteFornecedorWelvivio(boolean permitido) {
            permRelClienteFornecedorWelvivio = permitido;
        }

        public static boolean isPermRelFechamentoCaixaWelvivio() {
            return permRelFechamentoCaixaWelvivio;
        }

        public static void setPermRelFechamentoCaixaWelvivio(boolean permitido) {
            permRelFechamentoCaixaWelvivio = permitido;
        }

        public static boolean isPermRelInventarioWelvivio() {
            return permRelInventarioWelvivio;
        }

        public static void setPermRelInventarioWelvivio(boolean permitido) {
            permRelInventarioWelvivio = permitido;
        }

        public static boolean isPermStatusUltimateWelvivio() {
            return permStatusUltimateWelvivio;
        }

        public static void setPermStatusUltimateWelvivio(boolean permitido) {
            permStatusUltimateWelvivio = permitido;
        }

        public static boolean isPermExcluirStatusUltimateWelvivio() {
            return permExcluirStatusUltimateWelvivio;
        }

        /**
         * Separate from permStatusUltimateWelvivio; storing true here does not set that flag.
         */
        public static void setPermExcluirStatusUltimateWelvivio(boolean permitido) {
            permExcluirStatusUltimateWelvivio = permitido;
        }

        public static boolean isPermDeletarDuplicata() {
            return permDeletarDuplicata;
        }

        public static void setPermDeletarDuplicata(boolean permDeletarDuplicata1) {
            permDeletarDuplicata = permDeletarDuplicata1;
        }

        public static boolean isPermRenegociarDuplicata() {
            return permRenegociarDuplicata;
        }

        public static void setPermRenegociarDuplicata(boolean permRenegociarDuplicata1) {
            permRenegociarDuplicata = permRenegociarDuplicata1;
        }

        public static boolean isPermDescDupRec() {
            return permDescDupRec;
        }

        public static void setPermDescDupRec(boolean permDescDupRec1) {
            permDescDupRec = permDescDupRec1;
        }

        public static boolean isPermRelFaturamento() {
            return permRelFaturamento;
        }

        public static void setPermRelFaturamento(boolean permRelFaturamento1) {
            permRelFaturamento = permRelFaturamento1;
        }

        public static boolean isPermRelProdutoVend() {
            return permRelProdutoVend;
        }

        public static void setPermRelProdutoVend(boolean permRelProdutoVend1) {
            permRelProdutoVend = permRelProdutoVend1;
        }

        public static boolean isPermRelFechamentoCx() {
            return permRelFechamentoCx;
        }

        public static void setPermRelFechamentoCx(boolean permRelFechamentoCx1) {
            permRelFechamentoCx = permRelFechamentoCx1;
        }

        public static boolean isPermRelInventario() {
            return permRelInventario;
        }

        public static void setPermRelInventario(boolean permRelInventario1) {
            permRelInventario = permRelInventario1;
        }

        public static boolean isPermRelPedido() {
            return permRelPedido;
        }

        public static void setPermRelPedido(boolean permRelPedido1) {
            permRelPedido = permRelPedido1;
        }

        public static boolean isPermRelAtualCadProd() {
            return permRelAtualCadProd;
        }

        public static void setPermRelAtualCadProd(boolean permRelAtualCadProd1) {
            permRelAtualCadProd = permRelAtualCadProd1;
        }

        public static boolean isPermRelEntEstoque() {
            return permRelEntEstoque;
        }

        public static void setPermRelEntEstoque(boolean permRelEntEstoque1) {
            permRelEntEstoque = permRelEntEstoque1;
        }

        public static boolean isPermRelEstornoProdVend() {
            return permRelEstornoProdVend;
        }

        public static void setPermRelEstornoProdVend(boolean permRelEstornoProdVend1) {
            permRelEstornoProdVend = permRelEstornoProdVend1;
        }

        public static boolean isPermRelTrocasRealizada() {
            return permRelTrocasRealizada;
        }

        public static void setPermRelTrocasRealizada(boolean permRelTrocasRealizada1) {
            permRelTrocasRealizada = permRelTrocasRealizada1;
        }

        public static boolean isPermRelCreditoLoja() {
            return permRelCreditoLoja;
        }

        public static void setPermRelCreditoLoja(boolean permRelCreditoLoja1) {
            permRelCreditoLoja = permRelCreditoLoja1;
        }

        public static boolean isPermRelProdDef() {
            return permRelProdDef;
        }

        public static void setPermRelProdDef(boolean permRelProdDef1) {
            permRelProdDef = permRelProdDef1;
        }

        public static boolean isPermRelTodasComissao() {
            return permRelTodasComissao;
        }

        /**
         * Despite its parameter name, this writes only permRelTodasComissao; the own-commission
         * flag read by isPermRelComissaoPropria is a different field.
         */
        public static void setPermRelTodasComissao(boolean permRelComissao) {
            permRelTodasComissao = permRelComissao;
        }

        public static boolean isPermRelLoteValidade() {
            return permRelLoteValidade;
        }

        public static void setPermRelLoteValidade(boolean permRelLoteValidade1) {
            permRelLoteValidade = permRelLoteValidade1;
        }

        public static boolean isPermRelCliente() {
            return permRelCliente;
        }

        public static void setPermRelCliente(boolean permRelCliente1) {
            permRelCliente = permRelCliente1;
        }

        public static boolean isPermRelCheque() {
            return permRelCheque;
        }

        public static void setPermRelCheque(boolean permRelCheque1) {
            permRelCheque = permRelCheque1;
        }

        public static boolean isPermRelDRE() {
            return permRelDRE;
        }

        public static void setPermRelDRE(boolean permRelDRE1) {
            permRelDRE = permRelDRE1;
        }

        /**
         * Independent of permAdminstrador; neither flag's value is derived from the other here.
         */
        public static boolean isPermMenuAdm() {
            return permMenuAdm;
        }

        public static void setPermMenuAdm(boolean permMenuAdm1) {
            permMenuAdm = permMenuAdm1;
        }

        public static boolean isPermLicSistema() {
            return permLicSistema;
        }

        public static void setPermLicSistema(boolean permLicSistema1) {
            permLicSistema = permLicSistema1;
        }

        public static boolean isPermDadosEmpresa() {
            return permDadosEmpresa;
        }

        public static void setPermDadosEmpresa(boolean permDadosEmpresa1) {
            permDadosEmpresa = permDadosEmpresa1;
        }

        public static boolean isPermCadastrarFunc() {
            return permCadastrarFunc;
        }

        public static void setPermCadastrarFunc(boolean permCadastrarFunc1) {
            permCadastrarFunc = permCadastrarFunc1;
        }

        public static boolean isPermEditarFunc() {
            return permEditarFunc;
        }

        public static void setPermEditarFunc(boolean permEditarFunc1) {
            permEditarFunc = permEditarFunc1;
        }

        public static boolean isPermGerarCartaoFunc() {
            return permGerarCartaoFunc;
        }

        public static void setPermGerarCartaoFunc(boolean permGerarCartaoFunc1) {
            permGerarCartaoFunc = permGerarCartaoFunc1;
        }

        public static boolean isPermAcessoRestAcesso() {
            return permAcessoRestAcesso;
        }

        public static void setPermAcessoRestAcesso(boolean permAcessoRestAcesso1) {
            permAcessoRestAcesso = permAcessoRestAcesso1;
        }

        public static boolean isPermBancoDado() {
            return permBancoDado;
        }

        public static void setPermBancoDado(boolean permBancoDado1) {
            permBancoDado = permBancoDado1;
        }

        public static boolean isPermConfNFCe() {
            return permConfNFCe;
        }

        public static void setPermConfNFCe(boolean permConfNFCe1) {
            permConfNFCe = permConfNFCe1;
        }

        public static boolean isPermPDVDireto() {
            return permPDVDireto;
        }

        public static void setPermPDVDireto(boolean permPDVDireto1) {
            permPDVDireto = permPDVDireto1;
        }

        public static boolean isPermFechamentoCx() {
            return permFechamentoCx;
        }

        public static void setPermFechamentoCx(boolean permFechamentoCx1) {
            permFechamentoCx = permFechamentoCx1;
        }

        public static boolean isPermEstornoProduto() {
            return permEstornoProduto;
        }

        public static void setPermEstornoProduto(boolean permEstornoProduto1) {
            permEstornoProduto = permEstornoProduto1;
        }

        public static boolean isPermConcluirDevolucao() {
            return permConcluirDevolucao;
        }

        public static void setPermConcluirDevolucao(boolean permConcluirDevolucao1) {
            permConcluirDevolucao = permConcluirDevolucao1;
        }

        public static boolean isPermBaixaProdutoD() {
            return permBaixaProdutoD;
        }

        public static void setPermBaixaProdutoD(boolean permBaixaProdutoD1) {
            permBaixaProdutoD = permBaixaProdutoD1;
        }

        public static boolean isPermPDV() {
            return permPDV;
        }

        public static void setPermPDV(boolean permPDV1) {
            permPDV = permPDV1;
        }

        public static boolean isPermFor() {
            return permFor;
        }

        public static void setPermFor(boolean permFor1) {
            permFor = permFor1;
        }

        public static boolean isPermProduto() {
            return permProduto;
        }

        public static void setPermProduto(boolean permProduto1) {
            permProduto = permProduto1;
        }

        public static boolean isPermEstoque() {
            return permEstoque;
        }

        public static void setPermEstoque(boolean permEstoque1) {
            permEstoque = permEstoque1;
        }

        public static boolean isPermPreco() {
            return permPreco;
        }

        public static void setPermPreco(boolean permPreco1) {
            permPreco = permPreco1;
        }

        public static boolean isPermRelatorio() {
            return permRelatorio;
        }

        public static void setPermRelatorio(boolean permRelatorio1) {
            permRelatorio = permRelatorio1;
        }

        public static boolean isPermClienteRelatorio() {
            return permClienteRelatorio;
        }

        public static void setPermClienteRelatorio(boolean permClienteRelatorio1) {
            permClienteRelatorio = permClienteRelatorio1;
        }

        public static boolean isPermClienteCredito() {
            return permClienteCredito;
        }

        public static void setPermClienteCredito(boolean permClienteCredito1) {
            permClienteCredito = permClienteCredito1;
        }

        public static boolean isPermFornecedorDetalhes() {
            return permFornecedorDetalhes;
        }

        public static void setPermFornecedorDetalhes(boolean permFornecedorDetalhes1) {
            permFornecedorDetalhes = permFornecedorDetalhes1;
        }

        public static boolean isPermProdutoDetalhes() {
            return permProdutoDetalhes;
        }

        public static void setPermProdutoDetalhes(boolean permProdutoDetalhes1) {
            permProdutoDetalhes = permProdutoDetalhes1;
        }

        public static boolean isPermOS() {
            return permOS;
        }

        public static void setPermOS(boolean permOS1) {
            permOS = permOS1;
        }

        public static boolean isPermDesc() {
            return permDesc;
        }

        public static void setPermDesc(boolean permDesc1) {
            permDesc = permDesc1;
        }

        public static boolean isPermCupomFiscal() {
            return permCupomFiscal;
        }

        public static void setPermCupomFiscal(boolean permCupomFiscal1) {
            permCupomFiscal = permCupomFiscal1;
        }

        /**
         * Separate from permCupomFiscal, so both may be true at once and callers decide which one
         * takes priority.
         */
        public static boolean isPermCupomNaoFiscal() {
            return permCupomNaoFiscal;
        }

        public static void setPermCupomNaoFiscal(boolean permCupomNaoFiscal1) {
            permCupomNaoFiscal = permCupomNaoFiscal1;
        }

        public static boolean isPermOrdemCompra() {
            return permOrdemCompra;
        }

        public static void setPermOrdemCompra(boolean permOrdemCompra1) {
            permOrdemCompra = permOrdemCompra1;
        }

        public static boolean isPermComissao() {
            return permComissao;
        }

        public static void setPermComissao(boolean permComissao1) {
            permComissao = permComissao1;
        }

        public static boolean isPermNFCont() {
            return permNFCont;
        }

        public static void setPermNFCont(boolean permNFCont1) {
            permNFCont = permNFCont1;
        }

        public static boolean isPermGaveta() {
            return permGaveta;
        }

        public static void setPermGaveta(boolean permGaveta1) {
            permGaveta = permGaveta1;
        }

        public static boolean isPermSolicitarCliente() {
            return permSolicitarCliente;
        }

        public static void setPermSolicitarCliente(boolean permSolicitarCliente1) {
            permSolicitarCliente = permSolicitarCliente1;
        }

        /**
         * Stored independently of permSolicitarCliente; this class allows the mandatory flag to be
         * true while the request flag is false.
         */
        public static boolean isPermSolicitarClienteObrigatorio() {
            return permSolicitarClienteObrigatorio;
        }

        public static void setPermSolicitarClienteObrigatorio(boolean permSolicitarClienteObrigatorio1) {
            permSolicitarClienteObrigatorio = permSolicitarClienteObrigatorio1;
        }

        public static boolean isPermSolicitarVendedor() {
            return permSolicitarVendedor;
        }

        public static void setPermSolicitarVendedor(boolean permSolicitarVendedor1) {
            permSolicitarVendedor = permSolicitarVendedor1;
        }

        /**
         * Independent of permSolicitarVendedor, with no check tying the mandatory flag to the
         * request flag.
         */
        public static boolean isPermSolicitarVendedorObrigatorio() {
            return permSolicitarVendedorObrigatorio;
        }

        public static void setPermSolicitarVendedorObrigatorio(boolean permSolicitarVendedorObrigatorio1) {
            permSolicitarVendedorObrigatorio = permSolicitarVendedorObrigatorio1;
        }

        // Returns the negation of the stored flag
        public static boolean isPermImpressaoEtiqueta() {
            // With the field at its default false this returns true. After
            // setPermImpressaoEtiqueta(true) it returns false, and after
            // setPermImpressaoEtiqueta(false) it returns true again.
            return !permImpressaoEtiqueta;
        }

        /**
         * Stores the argument unchanged, so the value read back through isPermImpressaoEtiqueta is
         * its opposite.
         */
        public static void setPermImpressaoEtiqueta(boolean permImpressaoEtiqueta1) {
            permImpressaoEtiqueta = permImpressaoEtiqueta1;
        }

        public static boolean isPermCargaBalanca() {
            return permCargaBalanca;
        }

        public static void setPermCargaBalanca(boolean permCargaBalanca1) {
            permCargaBalanca = permCargaBalanca1;
        }

        public static boolean isPermRecCartao() {
            return permRecCartao;
        }

        public static void setPermRecCartao(boolean permRecCartao1) {
            permRecCartao = permRecCartao1;
        }

        public static boolean isPermDeletarItemPDV() {
            return permDeletarItemPDV;
        }

        /**
         * The parameter shares the field's name, so the Permissao qualifier is required for the
         * assignment to reach the static field.
         */
        public static void setPermDeletarItemPDV(boolean permDeletarItemPDV) {
            Permissao.permDeletarItemPDV = permDeletarItemPDV;
        }

        public static boolean isPermDeletarPedidoAbertoPDV() {
            return permDeletarPedidoAbertoPDV;
        }

        /**
         * Same shadowing as the neighbouring setters: without the class prefix the field would
         * never change.
         */
        public static void setPermDeletarPedidoAbertoPDV(boolean permDeletarPedidoAbertoPDV) {
            Permissao.permDeletarPedidoAbertoPDV = permDeletarPedidoAbertoPDV;
        }

        public static boolean isPermfuncaoLORLANEX() {
            return permfuncaoLORLANEX;
        }

        public static void setPermfuncaoLORLANEX(boolean permfuncaoLORLANEX) {
            Permissao.permfuncaoLORLANEX = permfuncaoLORLANEX;
        }

        public static boolean isPermDuplicatas() {
            return permDuplicatas;
        }

        /**
         * permDuplicatas is a separate field from permDeletarDuplicata and
         * permRenegociarDuplicata; none of them is derived from the others.
         */
        public static void setPermDuplicatas(boolean permDuplicatas1) {
            permDuplicatas = permDuplicatas1;
        }

        public static boolean isPermDesp() {
            return permDesp;
        }

        public static void setPermDesp(boolean permDesp1) {
            permDesp = permDesp1;
        }

        public static boolean isPermNFe() {
            return permNFe;
        }

        public static void setPermNFe(boolean permNFe1) {
            permNFe = permNFe1;
        }

        public static boolean isSolicitarDadosCartao() {
            return solicitarDadosCartao;
        }

        /**
         * The parameter shadows the field, so the assignment goes through the class name.
         */
        public static void setSolicitarDadosCartao(boolean solicitarDadosCartao) {
            Permissao.solicitarDadosCartao = solicitarDadosCartao;
        }

        public static boolean isObrigarDadosCartao() {
            return obrigarDadosCartao;
        }

        /**
         * Stored independently of solicitarDadosCartao; this class allows obrigarDadosCartao to be
         * true while solicitarDadosCartao is false.
         */
        public static void setObrigarDadosCartao(boolean obrigarDadosCartao) {
            Permissao.obrigarDadosCartao = obrigarDadosCartao;
        }

        public static boolean isPermRelComissaoPropria() {
            return permRelComissaoPropria;
        }

        /**
         * Separate from permRelTodasComissao; a user can hold either one without the other.
         */
        public static void setPermRelComissaoPropria(boolean permRelComissaoPropria1) {
            permRelComissaoPropria = permRelComissaoPropria1;
        }

        public static boolean isPermImprimirSegViaCupom() {
            return permImprimirSegViaCupom;
        }

        public static void setPermImprimirSegViaCupom(boolean permImprimirSegViaCupom1) {
            permImprimirSegViaCupom = permImprimirSegViaCupom1;
        }

        /**
         * The field name starts with a capital letter, unlike the other flags, so code that looks
         * fields up by name must use that exact spelling.
         */
        public static boolean isTransfPedEmCupomFiscal() {
            return TransfPedEmCupomFiscal;
        }

        /**
         * The parameter name ends in 1 and so differs from the field, letting the plain assignment
         * reach the static field.
         */
        public static void setTransfPedEmCupomFiscal(boolean TransfPedEmCupomFiscal1) {
            TransfPedEmCupomFiscal = TransfPedEmCupomFiscal1;
        }
}
