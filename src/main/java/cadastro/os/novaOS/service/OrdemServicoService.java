/*
 * Static helpers that turn screen text into values for a service order. Dates become quoted SQL
 * literals or the bare word null. Money and quantity text becomes BigDecimal, with zero when
 * parsing fails. Strings become quoted SQL text with single quotes escaped. The private
 * constructor blocks instances.
 */
package cadastro.os.novaOS.service;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Helpers de conversão de valores de tela para a ordem de serviço.
 */
public final class OrdemServicoService {

    private OrdemServicoService() {
    }

    public static DatasSql datasSql(String entradaTela, String saidaTela) {
        return new DatasSql(dataSqlOuNull(entradaTela), dataSqlOuNull(saidaTela));
    }

    public static String dataSqlOuNull(String texto) {
        // Four or fewer trimmed characters, or any parse failure, return the unquoted word null so
        // it can be spliced into SQL. Otherwise the value is parsed with the view date-time format
        // and rewritten in database format inside single quotes.
        if (texto == null || texto.trim().length() <= 4) {
            return "null";
        }
        try {
            return "'" + Datas.dataBancoHoraMin(Datas.getDataHoraViewV().parse(texto.trim())) + "'";
        } catch (Exception e) {
            return "null";
        }
    }

    public static BigDecimal valorTela(String texto) {
        try {
            // Any failure while removing the currency sign or parsing returns zero.
            return new BigDecimal(FabioUtil.tirarCifrao(texto));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    public static BigDecimal quantidade(String texto) {
        if (texto == null || texto.isBlank()) {
            return BigDecimal.ZERO;
        }
        try {
            // The comma becomes the decimal point: "2,5" gives 2.5. "1.234,5" turns into
            // "1.234.5", which fails and returns zero.
            return new BigDecimal(texto.trim().replace(",", "."));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    public static BigDecimal valorItemPedido(BigDecimal valorLiquido, BigDecimal precoUnitario) {
        // The net value wins over the unit price. When both are null, the result is zero.
        if (valorLiquido != null) {
            return valorLiquido;
        }
        return precoUnitario == null ? BigDecimal.ZERO : precoUnitario;
    }

    public static String descricaoProdutoPedido(String produto, String codigoBarras, String observacao) {
        // Example: product "Cabo", an empty barcode and observation "azul" give "Cabo - azul".
        // With no product or barcode, only "azul" is returned.
        String descricao = (texto(produto).trim() + " " + texto(codigoBarras).trim()).trim();
        String observacaoProduto = texto(observacao).trim();
        if (observacaoProduto.isEmpty()) {
            return descricao;
        }
        if (descricao.isEmpty()) {
            return observacaoProduto;
        }
        return descricao + " - " + observacaoProduto;
    }

    public static String sqlTexto(String texto) {
        // Doubles single quotes, so O'Neil becomes 'O''Neil'. Null becomes ''.
        return "'" + texto(texto).replace("'", "''") + "'";
    }

    public static String texto(String texto) {
        return texto == null ? "" : texto;
    }

    public static String textoMaiusculo(String texto) {
        return texto(texto).trim().toUpperCase(Locale.ROOT);
    }

    public record DatasSql(String entrada, String saida) {
    }
}
