/*
 * Decides the lot-control state of one entry item, plus the button text and message shown with it.
 * A null item, or one without lot/expiry control, becomes NAO_CONTROLADO, unless its
 * getClasseLorlanex value is above zero, which makes it PENDENTE. Otherwise validar checks either
 * each imported lot and their total, or the item's own single lot. The first error message found
 * makes the item PENDENTE; with no error the item is CONFERIDO, with a summary from
 * resumoConferido. Every method is static and holds no state.
 */
package obdevia.lote;

import obdevia.model.ItemObdeVia;
import obdevia.model.LoteObdeVia;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Regras reutilizáveis para o semáforo e a ficha de lote da entrada.
 */
public final class LoteEntradaStatus {

    /**
     * Expiry is judged by calendar day in this zone, so the outcome does not shift with the JVM's
     * default time zone.
     */
    private static final ZoneId ZONA = ZoneId.of("America/Sao_Paulo");

    private LoteEntradaStatus() {
    }

    public static Avaliacao avaliar(ItemObdeVia item) {
        if (item == null) {
            return new Avaliacao(EstadoLoteEntrada.NAO_CONTROLADO,
                    "Não controla lote",
                    "Nenhum produto selecionado.");
        }
        if (!item.isLoteValidade()) {
            // A product with an LORLANEX class above zero is pending even when it has no lot control,
            // whatever the invoice carries.
            if (item.getClasseLorlanex() > 0) {
                return pendente("Produto controlado exige lote, fabricação e validade.");
            }
            // An uncontrolled product that still arrives with invoice lots gets a warning text
            // instead of a pending state.
            String mensagem = item.temLotesImportados()
                    ? "A nota informa lote, mas o produto não controla lote/validade. "
                    + "Essas informações não serão movimentadas no estoque."
                    : "O produto não controla lote/validade.";
            return new Avaliacao(EstadoLoteEntrada.NAO_CONTROLADO, "Não controla lote", mensagem);
        }
        String erro = validar(item);
        if (erro != null) {
            return pendente(erro);
        }
        return new Avaliacao(EstadoLoteEntrada.CONFERIDO, "Lotes ✓", resumoConferido(item));
    }

    private static Avaliacao pendente(String mensagem) {
        return new Avaliacao(EstadoLoteEntrada.PENDENTE, "Lotes !", mensagem);
    }

    /**
     * Returns null when valid, otherwise the first error found. Once any imported lots exist, only
     * those are checked, and the item's own lote, fabricação and validade fields are ignored.
     */
    private static String validar(ItemObdeVia item) {
        if (item.temLotesImportados()) {
            BigDecimal soma = BigDecimal.ZERO;
            for (LoteObdeVia lote : item.getLotesImportados()) {
                String erro = validarLote(lote.lote(), lote.quantidade(),
                        lote.fabricacao(), lote.validade());
                if (erro != null) {
                    return erro;
                }
                // Reached only after validarLote accepted the lot, so the quantity added here is
                // non-null and above zero.
                soma = soma.add(lote.quantidade());
            }
            // compareTo ignores scale, so lots of 4 and 6 match an entry quantity of 10.000 where
            // equals would not. A null entry quantity always fails.
            if (item.getQuantidadeInformado() == null
                    || soma.compareTo(item.getQuantidadeInformado()) != 0) {
                return "A soma das quantidades dos lotes difere da quantidade da entrada.";
            }
            return null;
        }
        return validarLote(item.getLote(), item.getQuantidadeInformado(),
                item.getFabricacao(), item.getValidade());
    }

    /**
     * Checks run in a fixed order and return the first failing message: lot number, positive
     * quantity, both dates, date order, then expiry.
     */
    private static String validarLote(String lote, BigDecimal quantidade,
                                      Date fabricacao, Date validade) {
        if (lote == null || lote.isBlank()) {
            return "Informe o número do lote.";
        }
        if (quantidade == null || quantidade.signum() <= 0) {
            return "Informe uma quantidade válida para o lote.";
        }
        if (fabricacao == null || validade == null) {
            return "Informe as datas de fabricação e validade.";
        }
        // Equal dates pass; only a manufacture date strictly after expiry fails.
        if (fabricacao.after(validade)) {
            return "A fabricação não pode ser posterior à validade.";
        }
        LocalDate vencimento = Instant.ofEpochMilli(validade.getTime())
                .atZone(ZONA).toLocalDate();
        // A lot that expires today still passes, and it fails from the next day on.
        if (vencimento.isBefore(LocalDate.now(ZONA))) {
            return "O lote está vencido.";
        }
        return null;
    }

    private static String resumoConferido(ItemObdeVia item) {
        if (item.temLotesImportados()) {
            int quantidade = item.getLotesImportados().size();
            return quantidade == 1 ? "1 lote conferido." : quantidade + " lotes conferidos.";
        }
        return "Lote e validade conferidos.";
    }

    public record Avaliacao(EstadoLoteEntrada estado, String textoBotao, String mensagem) {
    }
}
