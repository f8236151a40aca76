/*
 * Immutable record of one sale: buyer and document data, prescription and prescriber data, sale
 * date and class, a pending-review flag, and the expected receituario type and validity days set
 * by a rule. The shorter constructors fill the last components with defaults, and
 * comRegraReceituario returns a copy with a rule applied, leaving the original untouched.
 */
package lorlanex.movimentacaoLorlanex.model;

import java.time.LocalDate;

public record VendaLorlanexDados(
        String idLorlanex,
        String nomeComprador,
        String numeroDocumento,
        String orgaoExpedidor,
        String tipoDocumento,
        String ufExpedicao,
        LocalDate dataReceita,
        String numeroNotificacao,
        String cid,
        int idade,
        int sexo,
        int unidadeIdade,
        String conselho,
        String nomePrescritor,
        String registroPrescritor,
        String ufConselho,
        String tipoReceituario,
        String tipoUso,
        LocalDate dataVenda,
        int classeTerapeutica,
        String usoProlongado,
        boolean revisaoPendente,
        Integer tipoReceituarioEsperado,
        Integer validadeReceitaDias) {

    /**
     * Leaves revisaoPendente false and both rule fields null, so a sale built here carries no
     * applied rule.
     */
    public VendaLorlanexDados(String idLorlanex, String nomeComprador, String numeroDocumento,
                           String orgaoExpedidor, String tipoDocumento, String ufExpedicao,
                           LocalDate dataReceita, String numeroNotificacao, String cid,
                           int idade, int sexo, int unidadeIdade, String conselho,
                           String nomePrescritor, String registroPrescritor,
                           String ufConselho, String tipoReceituario, String tipoUso,
                           LocalDate dataVenda, int classeTerapeutica, String usoProlongado) {
        this(idLorlanex, nomeComprador, numeroDocumento, orgaoExpedidor, tipoDocumento,
                ufExpedicao, dataReceita, numeroNotificacao, cid, idade, sexo,
                unidadeIdade, conselho, nomePrescritor, registroPrescritor,
                ufConselho, tipoReceituario, tipoUso, dataVenda, classeTerapeutica,
                usoProlongado, false, null, null);
    }

    /**
     * Same defaults as the shorter constructor, except that revisaoPendente takes the given value.
     */
    public VendaLorlanexDados(String idLorlanex, String nomeComprador, String numeroDocumento,
                           String orgaoExpedidor, String tipoDocumento, String ufExpedicao,
                           LocalDate dataReceita, String numeroNotificacao, String cid,
                           int idade, int sexo, int unidadeIdade, String conselho,
                           String nomePrescritor, String registroPrescritor,
                           String ufConselho, String tipoReceituario, String tipoUso,
                           LocalDate dataVenda, int classeTerapeutica, String usoProlongado,
                           boolean revisaoPendente) {
        this(idLorlanex, nomeComprador, numeroDocumento, orgaoExpedidor, tipoDocumento,
                ufExpedicao, dataReceita, numeroNotificacao, cid, idade, sexo,
                unidadeIdade, conselho, nomePrescritor, registroPrescritor,
                ufConselho, tipoReceituario, tipoUso, dataVenda, classeTerapeutica,
                usoProlongado, revisaoPendente, null, null);
    }

    /**
     * Builds a new record instead of changing this one. tipoReceituario becomes the text of the
     * given number (for example, 5 gives "5"), and tipoReceituarioEsperado and validadeReceitaDias
     * hold the numbers. usoProlongado is replaced and revisaoPendente is cleared to false; every
     * other component is carried over.
     */
    public VendaLorlanexDados comRegraReceituario(int tipoReceituario,
                                               int validadeDias,
                                               String usoProlongadoNormalizado) {
        return new VendaLorlanexDados(idLorlanex, nomeComprador, numeroDocumento, orgaoExpedidor,
                tipoDocumento, ufExpedicao, dataReceita, numeroNotificacao, cid, idade, sexo,
                unidadeIdade, conselho, nomePrescritor, registroPrescritor, ufConselho,
                Integer.toString(tipoReceituario), tipoUso, dataVenda,
                classeTerapeutica, usoProlongadoNormalizado, false,
                Integer.valueOf(tipoReceituario), Integer.valueOf(validadeDias));
    }
}
