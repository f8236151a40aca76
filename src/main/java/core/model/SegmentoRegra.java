/*
 * Turns a TipoRamoAtividade into yes/no feature switches and UI labels. Several checks include
 * OUTRO, which porCodigo also returns for unknown codes. The combined checks are built from the
 * simpler ones, so changing a base rule also changes the rules that reuse it. A null type makes
 * every check false.
 */
package core.model;

public final class SegmentoRegra {

    private SegmentoRegra() {
    }

    public static boolean usaBalancaMenu(TipoRamoAtividade tipo) {
        return tipo == TipoRamoAtividade.ACOUGUE || tipo == TipoRamoAtividade.RESTAURANTE;
    }

    public static boolean usaBalancaProduto(TipoRamoAtividade tipo) {
        // True for ACOUGUE, RESTAURANTE and OUTRO.
        return usaBalancaMenu(tipo) || tipo == TipoRamoAtividade.OUTRO;
    }

    public static boolean usaOrdemServico(TipoRamoAtividade tipo) {
        // True for AUTOPECA, PRESTADOR_SERVICO, ELETRONICO and OUTRO.
        return tipo == TipoRamoAtividade.AUTOPECA
                || tipo == TipoRamoAtividade.PRESTADOR_SERVICO
                || tipo == TipoRamoAtividade.ELETRONICO
                || tipo == TipoRamoAtividade.OUTRO;
    }

    public static boolean usaLorlanex(TipoRamoAtividade tipo) {
        return tipo == TipoRamoAtividade.DROGARIA;
    }

    public static boolean usaAnp(TipoRamoAtividade tipo) {
        return tipo == TipoRamoAtividade.AUTOPECA;
    }

    public static boolean usaValidadeEInformacaoNutricionalProduto(TipoRamoAtividade tipo) {
        // Lists the same three types as usaBalancaProduto, but does not call it.
        return tipo == TipoRamoAtividade.ACOUGUE
                || tipo == TipoRamoAtividade.RESTAURANTE
                || tipo == TipoRamoAtividade.OUTRO;
    }

    public static boolean usaComanda(TipoRamoAtividade tipo) {
        return tipo == TipoRamoAtividade.RESTAURANTE;
    }

    public static boolean usaVeiculo(TipoRamoAtividade tipo) {
        return tipo == TipoRamoAtividade.AUTOPECA;
    }

    public static boolean usaEquipamento(TipoRamoAtividade tipo) {
        return tipo == TipoRamoAtividade.ELETRONICO;
    }

    public static boolean usaVeiculoOuEquipamento(TipoRamoAtividade tipo) {
        return usaVeiculo(tipo) || usaEquipamento(tipo);
    }

    public static String textoVeiculoEquipamento(TipoRamoAtividade tipo) {
        // Anything other than ELETRONICO, including null, gets "Veiculo".
        return usaEquipamento(tipo) ? "Equipamento" : "Veiculo";
    }

    public static String textoNaoInformadoVeiculoEquipamento(TipoRamoAtividade tipo) {
        // Follows the same split as textoVeiculoEquipamento, with uppercase accented text.
        return usaEquipamento(tipo) ? "EQUIPAMENTO NÃO INFORMADO" : "VEÍCULO NÃO INFORMADO";
    }
}
