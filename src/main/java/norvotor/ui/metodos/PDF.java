/*
 * Builds a PDF with iText in a fixed order: criarPDF opens the document, cabecalho and addTexto
 * add paragraphs, and finalizarPDF closes the document and writes the file. Errors come back in
 * two forms. Opening and closing report a message as a string, while adding a paragraph throws
 * IllegalStateException.
 */
package norvotor.ui.metodos;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import conexao.ConexaoBD;

import java.io.FileOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Objects;

/**
 * Relatório simples em PDF: um texto por linha, em fonte de largura fixa para que as colunas
 * separadas por espaços ou "|" fiquem alinhadas.
 */
public class PDF {

    /**
     * Null until criarPDF runs, and it is replaced on every call.
     */
    public Document doc;
    /**
     * font1 is used for the company name, font2 for the title and font3 for body lines. All are
     * Courier, so characters line up in columns.
     */
    public Font font1 = FontFactory.getFont(FontFactory.COURIER_BOLD, 12);
    public Font font2 = FontFactory.getFont(FontFactory.COURIER_BOLD, 9);
    public Font font3 = FontFactory.getFont(FontFactory.COURIER, 8);
    private String erroCriarPdf;

    /**
     * Abre o documento A4 no caminho dado. Uma falha fica em getErroCriarPdf e doc continua
     * fechado.
     */
    public void criarPDF(String caminho) {
        // Reset so that an error from a previous document is not reported for this one.
        erroCriarPdf = null;
        try {
            doc = new Document(PageSize.A4, 30, 30, 30, 30);
            PdfWriter.getInstance(doc, new FileOutputStream(caminho));
            doc.open();
        } catch (Exception e) {
            // Some exceptions carry no message, and toString then still gives at least the
            // exception class.
            erroCriarPdf = e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    public String getErroCriarPdf() {
        return erroCriarPdf;
    }

    /**
     * Dados da empresa (tbl_dadosdaempresa) seguidos do título. Sem empresa cadastrada, só o título.
     */
    public void cabecalho(String titulo) {
        // The connection, statement and result set are closed in reverse order when the block
        // ends, on success or failure.
        try (ConexaoBD cx = new ConexaoBD();
                PreparedStatement ps = cx.conexao_2.prepareStatement(
                        "SELECT razaosocial, fantasia, cnpj, ie, endereco, numero, cidade, uf, tel1 FROM tbl_dadosdaempresa LIMIT 1");
                ResultSet rs = ps.executeQuery()) {
            // Only the first row is read, and LIMIT 1 already keeps the query to one row.
            if (rs.next()) {
                addTexto(texto(rs, "razaosocial"), font1);
                addTexto("Fantasia: " + texto(rs, "fantasia"), font3);
                addTexto("CNPJ: " + texto(rs, "cnpj") + "  IE: " + texto(rs, "ie"), font3);
                addTexto("Endereço: " + texto(rs, "endereco") + " " + texto(rs, "numero") + " - "
                        + texto(rs, "cidade") + "/" + texto(rs, "uf") + "  Telefone: " + texto(rs, "tel1"), font3);
            }
        } catch (Exception e) {
            // Any failure, including a missing connection, only drops the company lines. The title
            // below is still added.
            System.err.println("Dados da empresa fora do PDF: " + e.getMessage());
        }
        Paragraph paragrafo = new Paragraph(titulo, font2);
        paragrafo.setSpacingBefore(12);
        adicionar(paragrafo);
    }

    public void addTexto(String texto) {
        addTexto(texto, font3);
    }

    public void addTexto(String texto, Font fonte) {
        adicionar(new Paragraph(texto, fonte));
    }

    /**
     * Fecha o documento e grava o arquivo. Devolve null, ou a mensagem da falha.
     */
    public String finalizarPDF() {
        try {
            if (doc != null && doc.isOpen()) {
                doc.close();
            }
            // A creation error is still returned after closing, so a caller that only checks this
            // result still sees it.
            return erroCriarPdf;
        } catch (RuntimeException e) {
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    private void adicionar(Paragraph paragrafo) {
        try {
            doc.add(paragrafo);
        } catch (DocumentException e) {
            throw new IllegalStateException("Não foi possível escrever no PDF: " + e.getMessage(), e);
        }
    }

    private static String texto(ResultSet rs, String coluna) throws java.sql.SQLException {
        // Turns SQL NULL into an empty string, so the PDF never shows the word null.
        return Objects.toString(rs.getString(coluna), "");
    }
}
