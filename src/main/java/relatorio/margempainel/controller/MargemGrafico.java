/*
 * Draws a horizontal bar chart of labelled values, one bar per row, with font and colour taken
 * from a theme Label. mostrar stores a copy of the data and requests layout, and layoutChildren
 * rebuilds every node on each pass after running the session check. Listeners on the theme's font
 * and text fill trigger a new layout when the theme changes. All heights, gaps and offsets scale
 * with the theme font size.
 */
package relatorio.margempainel.controller;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import relatorio.consulta.ConsultasMargemLocal;

final class MargemGrafico extends Region {
    private final Label tema;
    private final Runnable verificarSessao;
    private List<ConsultasMargemLocal.FaixaGrafico> dados = List.of();

    MargemGrafico(Label tema, Runnable verificarSessao) {
        this.tema = tema;
        this.verificarSessao = verificarSessao;
        // Minimum height follows the preferred height, so the region is not squeezed below its
        // rows.
        setMinHeight(Region.USE_PREF_SIZE);
        tema.fontProperty().addListener((origem, antes, depois) -> requestLayout());
        tema.textFillProperty().addListener((origem, antes, depois) -> requestLayout());
    }

    void mostrar(List<ConsultasMargemLocal.FaixaGrafico> dados) {
        this.dados = List.copyOf(dados);
        requestLayout();
    }

    void limpar() {
        dados = List.of();
        getChildren().clear();
        requestLayout();
    }

    List<ConsultasMargemLocal.FaixaGrafico> dados() {
        return dados;
    }

    @Override
    protected double computeMinWidth(double altura) {
        // Largura mínima proporcional ao tamanho da fonte do tema.
        return tema.getFont().getSize() * 40;
    }

    /**
     * Fixed at one column; with it, layoutChildren's row count equals the item count and every bar
     * sits in column 0.
     */
    private int colunas(double largura) {
        // Um gráfico por linha.
        return 1;
    }

    /**
     * Height is at least 2.2 times the font size, raised to fit the tallest wrapped label plus one
     * font size; labels wrap at 29% of the width, matching the name area in layoutChildren.
     * Example: at font size 12 the minimum is 26.4.
     */
    private double alturaLinha(double largura) {
        double fonte = tema.getFont().getSize();
        double altura = fonte * 2.2;
        for (ConsultasMargemLocal.FaixaGrafico faixa : dados) {
            Text t = texto(rotulo(faixa));
            t.setWrappingWidth(Math.max(1, largura * 0.29));
            altura = Math.max(altura, t.getLayoutBounds().getHeight() + fonte);
        }
        return altura;
    }

    @Override
    protected double computePrefHeight(double largura) {
        // With no width given, falls back to the current width or, before the first layout, the
        // minimum width.
        double w = largura > 0 ? largura : Math.max(getWidth(), computeMinWidth(-1));
        int cols = colunas(w);
        // Rows times row height plus one font size of padding; one row is reserved even with no
        // data.
        return Math.max(1, Math.ceil((double) dados.size() / cols)) * alturaLinha(w / cols) + tema.getFont().getSize();
    }

    @Override
    protected void layoutChildren() {
        verificarSessao.run();
        getChildren().clear();
        if (dados.isEmpty()) {
            return;
        }
        double fonte = tema.getFont().getSize();
        // Starting min and max at 0 keeps zero inside the scale, so with only positive values the
        // zero line sits at the left edge of the bar area.
        double min = 0;
        double max = 0;
        double valorLargura = 0;
        for (ConsultasMargemLocal.FaixaGrafico f : dados) {
            min = Math.min(min, f.valor().doubleValue());
            max = Math.max(max, f.valor().doubleValue());
            valorLargura = Math.max(valorLargura, texto(valor(f)).getLayoutBounds().getWidth());
        }
        // Since min is at most 0 and max at least 0, they are equal only when every value is zero;
        // widening the range avoids dividing by zero.
        if (min == max) {
            max = min + 1;
        }

        int cols = colunas(getWidth());
        int linhas = (int) Math.ceil((double) dados.size() / cols);
        double gap = fonte * 2;
        double colWidth = (getWidth() - gap * (cols - 1)) / cols;
        double passo = alturaLinha(colWidth);

        for (int i = 0; i < dados.size(); i++) {
            ConsultasMargemLocal.FaixaGrafico faixa = dados.get(i);
            int coluna = i / linhas;
            int linha = i % linhas;
            double origem = coluna * (colWidth + gap);
            double y = linha * passo + passo / 2;
            double nomes = colWidth * 0.29;
            // When any value is negative, extra room is left for a value label to the left of the
            // bars.
            double esquerda = origem + nomes + fonte
                    + (min < 0 ? valorLargura + fonte : 0);
            double largura = Math.max(1, origem + colWidth - esquerda - valorLargura - fonte);
            // Maps values linearly onto the bar area. Example: min -50, max 150, width 200 gives
            // zero at esquerda + 50, and a value of 100 ends at esquerda + 150.
            double zero = esquerda + largura * (-min) / (max - min);
            double fim = esquerda + largura * (faixa.valor().doubleValue() - min) / (max - min);

            Text nome = texto(rotulo(faixa));
            nome.setWrappingWidth(nomes);
            nome.setX(origem);
            nome.setY(y - nome.getLayoutBounds().getHeight() / 2 + fonte * 0.8);
            // Faint vertical line marking zero across the row height.
            Line eixo = new Line(zero, y - passo / 2 + fonte * 0.2, zero, y + passo / 2 - fonte * 0.2);
            eixo.setStroke(tema.getTextFill());
            eixo.setOpacity(0.2);

            Rectangle barra = new Rectangle(Math.min(zero, fim), y - fonte * 0.65,
                    Math.abs(fim - zero), fonte * 1.3);
            barra.setFill(tema.getTextFill());
            barra.setOpacity(0.65);

            Text numero = texto(valor(faixa));
            numero.setY(y + fonte * 0.35);
            // Negative values print their text left of the bar end, positive ones to the right.
            numero.setX(faixa.valor().signum() < 0
                    ? fim - numero.getLayoutBounds().getWidth() - fonte * 0.5
                    : fim + fonte * 0.5);

            Tooltip.install(barra, new Tooltip(rotulo(faixa) + ": " + valor(faixa)));
            getChildren().addAll(nome, eixo, barra, numero);
        }
    }

    private static String rotulo(ConsultasMargemLocal.FaixaGrafico f) {
        // A null or blank label is shown as "Não informado".
        return f.rotulo() == null || f.rotulo().isBlank() ? "Não informado" : f.rotulo();
    }

    private static String valor(ConsultasMargemLocal.FaixaGrafico f) {
        // Values are formatted as money using the revenue column's format.
        return MargemCampos.formatar(MargemCampos.Campo.FATURAMENTO, f.valor());
    }

    private Text texto(String s) {
        Text t = new Text(s);
        t.setFont(tema.getFont());
        t.setFill(tema.getTextFill());
        return t;
    }
}
