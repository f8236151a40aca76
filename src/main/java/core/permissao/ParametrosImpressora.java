/*
 * Holds print settings as static state shared by the whole program, written through setters and
 * read through getters. Most fields are plain flags and strings that default to false or null, and
 * a few accessors add fallbacks. The string parametro2 packs one option per character position.
 * getOPCozinha, getLayoutCozinha, getLayoutCupom, getLayoutOrcamento, getOPOrcamento, getLayoutTef
 * and getOpTef each return one character of it as a one-letter String. setParametro2 should run
 * before those readers: only getLayoutTef and getOpTef tolerate a null value.
 */
package core.permissao;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class ParametrosImpressora {

    /**
     * Starts at 1000. The class only stores and returns the number; no unit is applied here.
     */
    private static int tempoEntreImpressao = 1000;

    /**
     * Flags and strings below without an initializer stay false or null until their setters run.
     */
    private static boolean faturadosCancelados;
    private static boolean produtosCancelados;
    private static boolean habilitadaGeneric;
    private static boolean exibirDescontoPorItem;

    /**
     * parametro2 is read character by character in the positional accessors below. parametro1 and
     * inf are only stored and returned as given.
     */
    private static String parametro2;
    private static String parametro1;
    private static String inf;

    private static boolean detalhesProdutosVendidoFechamento;
    private static boolean vendedor;
    private static boolean operadorCaixa;
    private static boolean endereco;
    private static boolean logo;

    private static boolean rapida1;
    private static boolean rapidaCozinha;
    private static boolean confirmacaoNovosItens;
    private static String impressaoMensagem;
    private static boolean codBarras;

    /**
     * The getters return the stored image objects themselves, so all readers share one instance.
     */
    private static BufferedImage imagemlogo;
    private static ImageIcon imagemPrincipal;

    private static boolean impressaoPromissoria;
    private static boolean impressaoPromissoriaCarne;
    private static boolean impressaoDAV;

    private static String cupomNaoFiscal;
    private static String CNFCe;
    private static String Danfe;
    private static String ordemServico;
    private static String etiquetas;
    private static String duplicatasCarne;
    /**
     * Initialized to "" rather than null, and the setter maps null to "", so the getter never
     * yields null.
     */
    private static String observacaoCarnePromissoria = "";
    private static String cozinha;
    private static String cOrcamento;
    private static String tef;
    private static boolean imprimirAoFinalizar;
    private static boolean imprimirDiretoOrcamento;
    private static boolean imprimirViaClienteTEF;
    private static boolean imprimirViaEstabelecimentoTEF;
    /**
     * Seventeen-character fallback for charParametro2 when parametro2 is null or too short. For
     * index 15 it yields '3', and for index 16 it yields '0'.
     */
    private static final String PARAMETRO2_PADRAO = "01011010103010130";

    /**
     * Position 11. parametro2 must be non-null and at least 12 characters long, or substring
     * throws.
     */
    public static String getOPCozinha() {
        return getParametro2().substring(11, 12);
    }

    /**
     * Position 12. It needs at least 13 characters and has no fallback.
     */
    public static String getLayoutCozinha() {
        return getParametro2().substring(12, 13);
    }

    /**
     * Position 1. It needs at least 2 characters, and getLayoutOrcamento reuses this position as
     * its fallback.
     */
    public static String getLayoutCupom() {
        return getParametro2().substring(1, 2);
    }

    /**
     * Reads position 14. If that throws, for example when parametro2 has only 10 characters, it
     * returns position 1, the same value as getLayoutCupom.
     */
    public static String getLayoutOrcamento() {
        try {
            return getParametro2().substring(14, 15);
        } catch (Exception e) {
            // The fallback needs a non-null parametro2 of at least 2 characters; otherwise its own
            // exception escapes the catch.
            return getParametro2().substring(1, 2);
        }
    }

    /**
     * Goes through charParametro2, so a null or short parametro2 yields the default's character at
     * index 15, "3", instead of throwing.
     */
    public static String getLayoutTef() {
        return charParametro2(15, '3');
    }

    /**
     * Same fallback rule; a null or short parametro2 yields "0" from index 16 of the default.
     */
    public static String getOpTef() {
        return charParametro2(16, '0');
    }

    /**
     * Reads position 13. On failure it falls back to position 0, so a 5-character parametro2
     * returns its first character.
     */
    public static String getOPOrcamento() {
        try {
            return getParametro2().substring(13, 14);
        } catch (Exception e) {
            return getParametro2().substring(0, 1);
        }
    }

    public static boolean isFaturadosCancelados() {
        return faturadosCancelados;
    }

    public static void setFaturadosCancelados(boolean faturadosCancelados) {
        ParametrosImpressora.faturadosCancelados = faturadosCancelados;
    }

    public static boolean isProdutosCancelados() {
        return produtosCancelados;
    }

    public static void setProdutosCancelados(boolean produtosCancelados) {
        ParametrosImpressora.produtosCancelados = produtosCancelados;
    }

    public static boolean isHabilitadaGeneric() {
        return habilitadaGeneric;
    }

    public static void setHabilitadaGeneric(boolean habilitadaGeneric) {
        ParametrosImpressora.habilitadaGeneric = habilitadaGeneric;
    }

    public static boolean isExibirDescontoPorItem() {
        return exibirDescontoPorItem;
    }

    public static void setExibirDescontoPorItem(boolean exibirDescontoPorItem) {
        ParametrosImpressora.exibirDescontoPorItem = exibirDescontoPorItem;
    }

    public static String getParametro2() {
        return parametro2;
    }

    public static void setParametro2(String parametro2) {
        ParametrosImpressora.parametro2 = parametro2;
    }

    public static String getParametro1() {
        return parametro1;
    }

    public static void setParametro1(String parametro1) {
        ParametrosImpressora.parametro1 = parametro1;
    }

    public static String getInf() {
        return inf;
    }

    public static void setInf(String inf) {
        ParametrosImpressora.inf = inf;
    }

    public static boolean isDetalhesProdutosVendidoFechamento() {
        return detalhesProdutosVendidoFechamento;
    }

    public static void setDetalhesProdutosVendidoFechamento(boolean detalhesProdutosVendidoFechamento) {
        ParametrosImpressora.detalhesProdutosVendidoFechamento = detalhesProdutosVendidoFechamento;
    }

    public static boolean isVendedor() {
        return vendedor;
    }

    public static void setVendedor(boolean vendedor) {
        ParametrosImpressora.vendedor = vendedor;
    }

    public static boolean isOperadorCaixa() {
        return operadorCaixa;
    }

    public static void setOperadorCaixa(boolean operadorCaixa) {
        ParametrosImpressora.operadorCaixa = operadorCaixa;
    }

    public static boolean isEndereco() {
        return endereco;
    }

    public static void setEndereco(boolean endereco) {
        ParametrosImpressora.endereco = endereco;
    }

    public static boolean isLogo() {
        return logo;
    }

    public static void setLogo(boolean logo) {
        ParametrosImpressora.logo = logo;
    }

    public static boolean isRapida1() {
        return rapida1;
    }

    /**
     * Falls back to cupomNaoFiscal while cOrcamento is null, so setting cOrcamento back to null
     * restores that fallback.
     */
    public static String getcOrcamento() {
        if (cOrcamento == null) {
            return getCupomNaoFiscal();
        } else {
            return cOrcamento;
        }
    }

    public static void setcOrcamento(String cOrcamento) {
        ParametrosImpressora.cOrcamento = cOrcamento;
    }

    public static void setRapida1(boolean rapida1) {
        ParametrosImpressora.rapida1 = rapida1;
    }

    public static boolean isRapidaCozinha() {
        return rapidaCozinha;
    }

    public static void setRapidaCozinha(boolean rapidaCozinha) {
        ParametrosImpressora.rapidaCozinha = rapidaCozinha;
    }

    public static boolean isConfirmacaoNovosItens() {
        return confirmacaoNovosItens;
    }

    public static void setConfirmacaoNovosItens(boolean confirmacaoNovosItens) {
        ParametrosImpressora.confirmacaoNovosItens = confirmacaoNovosItens;
    }

    public static String getImpressaoMensagem() {
        return impressaoMensagem;
    }

    public static void setImpressaoMensagem(String impressaoMensagem) {
        ParametrosImpressora.impressaoMensagem = impressaoMensagem;
    }

    public static boolean isCodBarras() {
        return codBarras;
    }

    public static void setCodBarras(boolean codBarras) {
        ParametrosImpressora.codBarras = codBarras;
    }

    public static BufferedImage getImagemlogo() {
        return imagemlogo;
    }

    public static void setImagemlogo(BufferedImage imagemlogo) {
        ParametrosImpressora.imagemlogo = imagemlogo;
    }

    public static ImageIcon getImagemPrincipal() {
        return imagemPrincipal;
    }

    public static void setImagemPrincipal(ImageIcon imagemPrincipal) {
        ParametrosImpressora.imagemPrincipal = imagemPrincipal;
    }

    public static boolean isImpressaoPromissoria() {
        return impressaoPromissoria;
    }

    public static void setImpressaoPromissoria(boolean impressaoPromissoria) {
        ParametrosImpressora.impressaoPromissoria = impressaoPromissoria;
    }

    public static boolean isImpressaoPromissoriaCarne() {
        return impressaoPromissoriaCarne;
    }

    public static void setImpressaoPromissoriaCarne(boolean impressaoPromissoriaCarne) {
        ParametrosImpressora.impressaoPromissoriaCarne = impressaoPromissoriaCarne;
    }

    public static boolean isImpressaoDAV() {
        return impressaoDAV;
    }

    public static void setImpressaoDAV(boolean impressaoDAV) {
        ParametrosImpressora.impressaoDAV = impressaoDAV;
    }

    public static String getCupomNaoFiscal() {
        return cupomNaoFiscal;
    }

    public static void setCupomNaoFiscal(String cupomNaoFiscal) {
        ParametrosImpressora.cupomNaoFiscal = cupomNaoFiscal;
    }

    public static String getCNFCe() {
        return CNFCe;
    }

    public static void setCNFCe(String CNFCe) {
        ParametrosImpressora.CNFCe = CNFCe;
    }

    public static String getDanfe() {
        return Danfe;
    }

    public static void setDanfe(String Danfe) {
        ParametrosImpressora.Danfe = Danfe;
    }

    public static String getOrdemServico() {
        return ordemServico;
    }

    public static void setOrdemServico(String ordemServico) {
        ParametrosImpressora.ordemServico = ordemServico;
    }

    public static String getEtiquetas() {
        return etiquetas;
    }

    public static void setEtiquetas(String etiquetas) {
        ParametrosImpressora.etiquetas = etiquetas;
    }

    public static String getDuplicatasCarne() {
        return duplicatasCarne;
    }

    public static void setDuplicatasCarne(String duplicatasCarne) {
        ParametrosImpressora.duplicatasCarne = duplicatasCarne;
    }

    public static String getObservacaoCarnePromissoria() {
        return observacaoCarnePromissoria == null ? "" : observacaoCarnePromissoria;
    }

    /**
     * Stores "" in place of null, which keeps getObservacaoCarnePromissoria from ever returning
     * null.
     */
    public static void setObservacaoCarnePromissoria(String observacaoCarnePromissoria) {
        ParametrosImpressora.observacaoCarnePromissoria = observacaoCarnePromissoria == null ? "" : observacaoCarnePromissoria;
    }

    public static String getCozinha() {
        return cozinha;
    }

    public static void setCozinha(String cozinha) {
        ParametrosImpressora.cozinha = cozinha;
    }

    public static boolean isImprimirAoFinalizar() {
        return imprimirAoFinalizar;
    }

    public static void setImprimirAoFinalizar(boolean imprimirAoFinalizar) {
        ParametrosImpressora.imprimirAoFinalizar = imprimirAoFinalizar;
    }

    public static boolean isImprimirDiretoOrcamento() {
        return imprimirDiretoOrcamento;
    }

    public static void setImprimirDiretoOrcamento(boolean imprimirDiretoOrcamento) {
        ParametrosImpressora.imprimirDiretoOrcamento = imprimirDiretoOrcamento;
    }

    public static int getTempoEntreImpressao() {
        return tempoEntreImpressao;
    }

    /**
     * Stores the value with no range check, so zero or a negative number is kept as given.
     */
    public static void setTempoEntreImpressao(int tempoEntreImpressao) {
        ParametrosImpressora.tempoEntreImpressao = tempoEntreImpressao;
    }

    /**
     * This string is separate from parametro2. getLayoutTef and getOpTef read parametro2, not this
     * field.
     */
    public static String getTef() {
        return tef;
    }

    public static void setTef(String tef) {
        ParametrosImpressora.tef = tef;
    }

    public static boolean isImprimirViaClienteTEF() {
        return imprimirViaClienteTEF;
    }

    public static void setImprimirViaClienteTEF(boolean imprimirViaClienteTEF) {
        ParametrosImpressora.imprimirViaClienteTEF = imprimirViaClienteTEF;
    }

    public static boolean isImprimirViaEstabelecimentoTEF() {
        return imprimirViaEstabelecimentoTEF;
    }

    public static void setImprimirViaEstabelecimentoTEF(boolean imprimirViaEstabelecimentoTEF) {
        ParametrosImpressora.imprimirViaEstabelecimentoTEF = imprimirViaEstabelecimentoTEF;
    }

    /**
     * Returns the character at index as a one-letter String. It takes it from parametro2 when that
     * is non-null and longer than index; otherwise from PARAMETRO2_PADRAO; and from padrao only
     * beyond that default's 17 characters. Example: parametro2 "010" with index 16 gives "0" from
     * the default.
     */
    private static String charParametro2(int index, char padrao) {
        String parametro = getParametro2();
        if (parametro != null && parametro.length() > index) {
            return parametro.substring(index, index + 1);
        }
        // padrao is reached only for index 17 or above, which none of the current callers pass.
        return String.valueOf(PARAMETRO2_PADRAO.length() > index ? PARAMETRO2_PADRAO.charAt(index) : padrao);
    }

}
