/*
 * Checks OfxReader on an SGML-style statement whose transaction tags are never closed. interpretar
 * parses text and lerArquivo reads a file in its declared encoding, and both produce an Ofx tree
 * of sign-on, account, period and transactions. Values come back normalized: dates cut to the day,
 * amounts with a dot, entities decoded, NAME used when MEMO is missing, and an account type filled
 * in when none is given. A statement without an account id, without transactions or with an
 * impossible date is refused with IOException.
 */
package financeiro.conciliacao.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfxReaderTest {

    /** OFX em SGML, sem fechar as tags das transacoes, com valor em virgula e MEMO ausente. */
    private static final String OFX = """
            OFXHEADER:100
            CHARSET:1252
            <OFX><SIGNONMSGSRSV1><SONRS><FI><ORG>Banco Inter</ORG></FI></SONRS></SIGNONMSGSRSV1>
            <BANKMSGSRSV1><STMTTRNRS><STMTRS><BANKACCTFROM>
            <BANKID>0077<BRANCHID>0001<ACCTID>123456-7
            </BANKACCTFROM><BANKTRANLIST><DTSTART>20250101100000[-3:BRT]<DTEND>20250131
            <STMTTRN><TRNTYPE>DEBIT<DTPOSTED>20250105120000[-3:BRT]<TRNAMT>-1234,56<FITID>A1<MEMO>ALUGUEL &amp; IPTU
            <STMTTRN><TRNTYPE>CREDIT<DTPOSTED>20250110<TRNAMT>500.00<FITID>A2<NAME>PIX RECEBIDO
            </BANKTRANLIST></STMTRS></STMTTRNRS></BANKMSGSRSV1></OFX>
            """;

    @Test
    void leContaPeriodoETransacoes() throws IOException {
        Ofx ofx = OfxReader.interpretar(OFX);

        assertEquals("Banco Inter", ofx.getSignonMsgsRsV1().getOrg());
        BankAcctFrom conta = ofx.getBankMsgRsV1().getBankAcctFrom();
        assertEquals("0077", conta.getBankId());
        assertEquals("0001", conta.getBranchId());
        assertEquals("123456-7", conta.getAcctId());
        // No ACCTTYPE appears in the input, so CHECKING is the value the reader fills in.
        assertEquals("CHECKING", conta.getAcctType());
        BankTranList lista = ofx.getBankMsgRsV1().getBankTranList();
        // The full timestamp with zone and the bare eight-digit form both reduce to the day.
        assertEquals("20250101", lista.getDtStart());
        assertEquals("20250131", lista.getDtEnd());
        assertEquals(2, lista.getListStmttrn().size());
        Stmttrn debito = lista.getListStmttrn().get(0);
        assertEquals("20250105", debito.getDtPosted());
        // The comma decimal is rewritten with a dot and the minus sign kept.
        assertEquals("-1234.56", debito.getTrNamt());
        // &amp; is decoded and the line end after the unclosed tag is not part of the value.
        assertEquals("ALUGUEL & IPTU", debito.getMemo());
        // The second transaction has NAME but no MEMO, and its NAME becomes the memo; the absent
        // CHECKNUM stays null.
        assertEquals("PIX RECEBIDO", lista.getListStmttrn().get(1).getMemo());
        assertNull(lista.getListStmttrn().get(1).getCheckNum());
    }

    @Test
    void leUtf8DeclaradoNoEncodingComCharsetNone(@TempDir Path pasta) throws IOException {
        // The header declares ENCODING:UTF-8 with CHARSET:NONE and the accented text is written as
        // UTF-8, so it reads back intact only if the file is decoded as UTF-8.
        Path arquivo = Files.writeString(pasta.resolve("extrato.ofx"),
                OFX.replace("CHARSET:1252", "ENCODING:UTF-8\nCHARSET:NONE").replace("IPTU", "AÇÃO"), StandardCharsets.UTF_8);
        assertEquals("ALUGUEL & AÇÃO",
                OfxReader.lerArquivo(arquivo).getBankMsgRsV1().getBankTranList().getListStmttrn().get(0).getMemo());
    }

    @Test
    void recusaArquivoSemContaOuSemTransacao() {
        // Removing the account id, renaming every STMTTRN or turning a day into month 13 each make
        // the statement invalid.
        assertThrows(IOException.class, () -> OfxReader.interpretar(OFX.replace("<ACCTID>123456-7", "")));
        assertThrows(IOException.class, () -> OfxReader.interpretar(OFX.replace("<STMTTRN>", "<X>")));
        assertThrows(IOException.class, () -> OfxReader.interpretar(OFX.replace("20250110", "20251310")));
    }
}
