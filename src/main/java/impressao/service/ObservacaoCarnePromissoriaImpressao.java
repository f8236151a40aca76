/*
 * Adds the configured promissory-note remark as one bold text element on every page of reports
 * that are already filled, changing the JasperPrint objects in place. For each page it picks a
 * horizontal band: the full width inside a 4-point margin, or, on landscape-shaped pages, the span
 * between vertical cut lines. It sizes the height from the text length and places the text below
 * the lowest signature text, or below all content when there is none. On overflow, portrait
 * reports up to 250 points wide are lengthened; other reports get the text pinned to the bottom.
 */
package impressao.service;

import core.permissao.ParametrosImpressora;

import java.util.List;
import java.util.Locale;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintLine;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.VerticalTextAlignEnum;

/**
 * Coloca a observacao configurada no carne de promissorias, entre as linhas
 * de corte verticais quando existirem. A alocacao e feita diretamente nas
 * paginas do JasperPrint.
 */
public final class ObservacaoCarnePromissoriaImpressao {

    private ObservacaoCarnePromissoriaImpressao() {
    }

    public static void aplicarConfigurada(List<JasperPrint> relatorios) {
        // Each report goes through the single-report overload, which reads the setting again for
        // every report.
        if (relatorios == null) return;
        for (JasperPrint relatorio : relatorios) {
            aplicarConfigurada(relatorio);
        }
    }

    public static void aplicarConfigurada(JasperPrint relatorio) {
        String observacao = ParametrosImpressora.getObservacaoCarnePromissoria().trim();
        // A blank setting adds nothing; otherwise the text gets the "OBS.: " prefix.
        if (relatorio == null || observacao.isEmpty()) return;
        aplicar(relatorio, "OBS.: " + observacao);
    }

    /**
     * Each call appends a new element to every page, so applying it twice to the same report
     * duplicates the remark.
     */
    static void aplicar(JasperPrint relatorio, String texto) {
        for (JRPrintPage pagina : relatorio.getPages()) {
            AreaObservacao area = localizarAreaObservacao(relatorio, pagina);
            // A rough fit of 4 points per character and 10 points per line. A band 200 wide gives
            // 50 characters per line, so a 120-character text needs 3 lines and height 30. Short
            // texts still get at least 14.
            int caracteresPorLinha = Math.max(1, area.largura() / 4);
            int linhas =
                    Math.max(1, (int) Math.ceil((double) texto.length() / caracteresPorLinha));
            int altura = Math.max(14, linhas * 10);
            // Takes the lowest bottom edge among the page's top-level elements; anything inside a
            // frame is covered by its frame's box. An empty page gives 0.
            int fimConteudo = pagina.getElements().stream()
                    .mapToInt(elemento -> elemento.getY() + elemento.getHeight())
                    .max()
                    .orElse(0);
            // The search for signature text also goes into frames; -1 means no signature text was
            // found.
            int fimAssinatura = localizarFimAssinatura(pagina.getElements(), 0);
            int y = (fimAssinatura >= 0 ? fimAssinatura : fimConteudo) + 3;
            // Keeps 2 points free below the text; the 3 added just above is the gap under the
            // anchor.
            if (y + altura + 2 > relatorio.getPageHeight()) {
                boolean bobinaVertical =
                        relatorio.getOrientationValue()
                                == OrientationEnum.PORTRAIT
                                && relatorio.getPageWidth() <= 250;
                if (bobinaVertical) {
                    // Em bobina, estende o papel para caber a observacao
                    // abaixo do conteudo existente.
                    relatorio.setPageHeight(y + altura + 2);
                } else {
                    // Otherwise the text is moved up so it ends 2 points above the page bottom,
                    // but never above y 2.
                    y = Math.max(2, relatorio.getPageHeight() - altura - 2);
                }
            }

            JRBasePrintText observacao = new JRBasePrintText(relatorio.getDefaultStyleProvider());
            observacao.setKey("observacao-carne-promissoria");
            observacao.setText(texto);
            observacao.setX(area.x());
            observacao.setY(y);
            observacao.setWidth(area.largura());
            observacao.setHeight(altura);
            observacao.setTextHeight(altura);
            observacao.setFontName("SansSerif");
            observacao.setFontSize(8f);
            observacao.setBold(Boolean.TRUE);
            observacao.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            observacao.setVerticalTextAlign(VerticalTextAlignEnum.TOP);
            pagina.addElement(observacao);
        }
    }

    private static AreaObservacao localizarAreaObservacao(JasperPrint relatorio,
                                                          JRPrintPage pagina) {
        int margemPadrao = 4;
        // Portrait-shaped or square pages use the full width minus 4 points on each side; a page
        // 226 wide gives x 4 and width 218.
        if (relatorio.getPageWidth() <= relatorio.getPageHeight()) {
            return new AreaObservacao(
                    margemPadrao,
                    Math.max(1, relatorio.getPageWidth() - margemPadrao * 2));
        }

        // Starts from sentinels so that the first line found replaces both limits.
        int[] limitesLinhasCorte = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        localizarLinhasCorteVerticais(
                pagina.getElements(), 0, relatorio.getPageHeight(), limitesLinhasCorte);
        int esquerda = limitesLinhasCorte[0];
        int direita = limitesLinhasCorte[1];
        // Cut lines are used only when they span at least half the page width. With a page 842
        // wide, the leftmost line at x 100 and the rightmost edge at 700, the inner margin is 16,
        // giving x 116 and width 568.
        if (esquerda != Integer.MAX_VALUE
                && direita != Integer.MIN_VALUE
                && direita - esquerda >= relatorio.getPageWidth() / 2) {
            int margemInterna = Math.max(4, relatorio.getPageWidth() / 50);
            int x = esquerda + margemInterna;
            int largura = Math.max(1, direita - esquerda - margemInterna * 2);
            return new AreaObservacao(x, largura);
        }

        // No cut lines, or lines too close together, fall back to the full width inside the
        // default margin.
        return new AreaObservacao(margemPadrao, Math.max(1, relatorio.getPageWidth() - margemPadrao * 2));
    }

    private static void localizarLinhasCorteVerticais(
            List<JRPrintElement> elementos, int deslocamentoX, int alturaPagina, int[] limites) {
        for (JRPrintElement elemento : elementos) {
            int xAbsoluto = deslocamentoX + elemento.getX();
            if (elemento instanceof JRPrintLine linha
                    && linha.getHeight() >= alturaPagina / 2
                    && linha.getHeight() > Math.max(10, linha.getWidth() * 4)) {
                // Keeps the leftmost left edge and the rightmost right edge over all such lines.
                // Lines inside frames count too, because each frame's x is added to make positions
                // page-absolute.
                limites[0] = Math.min(limites[0], xAbsoluto);
                limites[1] = Math.max(limites[1], xAbsoluto + linha.getWidth());
                continue;
            }
            if (elemento instanceof JRPrintFrame frame) {
                localizarLinhasCorteVerticais(
                        frame.getElements(), xAbsoluto, alturaPagina, limites);
            }
        }
    }

    private record AreaObservacao(int x, int largura) {
    }

    /**
     * Returns the bottom edge of the lowest text containing "ass do emitente" or "assinatura",
     * ignoring case. Frame offsets are added so the value is page-absolute; -1 means none.
     */
    private static int localizarFimAssinatura(List<JRPrintElement> elementos, int deslocamentoY) {
        int fim = -1;
        for (JRPrintElement elemento : elementos) {
            int yAbsoluto = deslocamentoY + elemento.getY();
            if (elemento instanceof JRPrintText texto) {
                String conteudo = texto.getFullText();
                String normalizado = conteudo == null ? "" : conteudo.toLowerCase(Locale.ROOT);
                if (normalizado.contains("ass do emitente")
                        || normalizado.contains("assinatura")) {
                    fim = Math.max(fim, yAbsoluto + elemento.getHeight());
                }
            } else if (elemento instanceof JRPrintFrame frame) {
                fim = Math.max(fim, localizarFimAssinatura(frame.getElements(), yAbsoluto));
            }
        }
        return fim;
    }
}
