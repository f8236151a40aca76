/*
 * Runs SincronizadorPacoteRtc against a throwaway migrated database. A stub endpoint always
 * answers NOVO_PACOTE, and the test checks both the returned status and the stored active row.
 */
package administrativo.atualizacaoAgendada.rtc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import financeiro.BancoDeTeste;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Atualizar da central RTC: o pacote validado é gravado no banco migrado, com a versão mínima em texto. */
class SincronizadorPacoteRtcBancoTest {

    @Test
    void pacoteNovoComVersaoMinimaFicaGravado() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("rtc_pacote");
        try (Connection cx = banco.abrir()) {
            List<PacoteRtcRemoto.Regra> regras = List.of(new PacoteRtcRemoto.Regra("RTC-GERAL", "Tributacao integral",
                    0, null, null, null, null, null, null, null, LocalDate.of(2026, 1, 1), null, "REGULAR", null,
                    "VALOR_OPERACAO", "000", "000001", new BigDecimal("0.10"), BigDecimal.ZERO,
                    new BigDecimal("0.90"), null, null, null, null, null, null, null));
            OffsetDateTime publicado = OffsetDateTime.parse("2026-01-02T10:30:15Z");
            ValidadorPacoteRtc validador = new ValidadorPacoteRtc();
            // The checksum is computed over a package whose hash field is null, then placed in a
            // second package built with the same values. Both constructions must change together,
            // or the hash would describe different data.
            String sha256 = validador.calcularSha256(new PacoteRtcRemoto(1, "1.03", publicado,
                    LocalDate.of(2026, 1, 1), "HOMOLOGACAO", "1.4.2", null, regras));
            PacoteRtcRemoto pacote = new PacoteRtcRemoto(1, "1.03", publicado, LocalDate.of(2026, 1, 1),
                    "HOMOLOGACAO", "1.4.2", sha256, regras);

            // The stub ignores id, token, version and etag and always returns the same package and
            // etag. Storage uses the test connection cx, so the query below reads what sincronizar
            // wrote.
            SincronizadorPacoteRtc.Resultado resultado = new SincronizadorPacoteRtc(
                    (id, token, versao, etag) -> new PacoteRtcEndpoint.Consulta(
                            PacoteRtcEndpoint.Status.NOVO_PACOTE, pacote, "\"rtc-1\""),
                    new JdbcArmazenamentoPacoteRtc(cx), validador).sincronizar("ID1", "TOKEN", "2.0");

            assertEquals(SincronizadorPacoteRtc.Status.ATUALIZADO, resultado.status());
            // Only the row marked active is read, and it must hold the minimum version as plain
            // text.
            try (ResultSet rs = cx.createStatement().executeQuery(
                    "SELECT versao_minima_aplicacao FROM tbl_pacote_rtc WHERE ativo")) {
                rs.next();
                assertEquals("1.4.2", rs.getString(1));
            }
        } finally {
            banco.apagar();
        }
    }
}
