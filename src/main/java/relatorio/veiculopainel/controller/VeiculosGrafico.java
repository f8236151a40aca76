/*
 * Draws a horizontal bar chart, one row per FaixaGrafico, each with a wrapped label, a faint axis
 * at zero, a bar and the formatted value. mostrar and limpar replace the data and request layout.
 * layoutChildren then rebuilds every child node from scratch. The font and colour come from the
 * tema label, and listeners on that label re-lay out the chart when either changes.
 * verificarSessao runs at the start of each layout pass.
 */
package relatorio.veiculopainel.controller;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import relatorio.consulta.ConsultasVeiculosLocal;

final class VeiculosGrafico extends Region {

    private final Label tema;
    private final Runnable verificarSessao;
    private List<ConsultasVeiculosLocal.FaixaGrafico> dados = List.of();

    VeiculosGrafico(Label tema, Runnable verificarSessao) {
        this.tema = tema;
        this.verificarSessao = verificarSessao;
        setMinHeight(Region.USE_PREF_SIZE);
        tema.fontProperty().addListener((obs, antigo, novo) -> requestLayout());
        tema.textFillProperty().addListener((obs, antigo, novo) -> requestLayout());
    }

    void mostrar(List<ConsultasVeiculosLocal.FaixaGrafico> dados) {
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list are
        // not seen.
        this.dados = List.copyOf(dados);
        requestLayout();
    }

    void limpar() {
        dados = List.of();
        // The children are removed at once, not only on the next layout.
        getChildren().clear();
        requestLayout();
    }

    List<ConsultasVeiculosLocal.FaixaGrafico> dados() {
        return dados;
    }

    @Override
    protected double computeMinWidth(double altura) {
        // Scales with the font; a 12-pt font gives a minimum width of 480.
        return tema.getFont().getSize() * 40;
    }

    private int colunas(double largura) {
        return 1;
    }

    /**
     * Row height is at least 2.2 font sizes, or the tallest label wrapped at 29% of the width plus
     * one font size. It is measured with throwaway Text nodes.
     */
    private double alturaLinha(double largura) {
        double fonte = tema.getFont().getSize();
        double altura = fonte * 2.2;
        for (ConsultasVeiculosLocal.FaixaGrafico faixa : dados) {
            Text t = texto(rotulo(faixa));
            t.setWrappingWidth(Math.max(1, largura * 0.29));
            altura = Math.max(altura, t.getLayoutBounds().getHeight() + fonte);
        }
        return altura;
    }

    @Override
    protected double computePrefHeight(double largura) {
        double w = largura > 0 ? largura : Math.max(getWidth(), computeMinWidth(-1));
        int cols = colunas(w);
        // Rows times row height plus one font size. The Math.max keeps one row's height even with
        // no data.
        return Math.max(1, Math.ceil((double) dados.size() / cols)) * alturaLinha(w / cols)
               + tema.getFont().getSize();
    }

    @Override
    protected void layoutChildren() {
        verificarSessao.run();
        getChildren().clear();
        if (dados.isEmpty()) {
            return;
        }
        double fonte = tema.getFont().getSize();
        // Starting both at 0 keeps zero inside the scale; values 5 and 20 give a range of 0 to 20.
        double min = 0;
        double max = 0;
        double valorLargura = 0;
        for (ConsultasVeiculosLocal.FaixaGrafico f : dados) {
            min = Math.min(min, f.valor().doubleValue());
            max = Math.max(max, f.valor().doubleValue());
            valorLargura = Math.max(
                    valorLargura,
                    texto(valor(f)).getLayoutBounds().getWidth());
        }
        // When every value is zero the range would be empty and cause a division by zero, so it is
        // widened to 1.
        if (min == max) {
            max = min + 1;
        }
        int cols = colunas(getWidth());
        int linhas = (int) Math.ceil((double) dados.size() / cols);
        double gap = fonte * 2;
        double colWidth = (getWidth() - gap * (cols - 1)) / cols;
        double passo = alturaLinha(colWidth);
        for (int i = 0; i < dados.size(); i++) {
            ConsultasVeiculosLocal.FaixaGrafico f = dados.get(i);
            // Entries fill a column top to bottom before moving to the next column.
            int coluna = i / linhas;
            int linha = i % linhas;
            double origem = coluna * (colWidth + gap);
            double y = linha * passo + passo / 2;
            double nomes = colWidth * 0.29;
            // When any value is negative, room for a value label is reserved to the left of the
            // plot area.
            double esquerda = origem + nomes + fonte + (min < 0 ? valorLargura + fonte : 0);
            double largura = Math.max(1, origem + colWidth - esquerda - valorLargura - fonte);
            // Example: esquerda 100, largura 200, min -10, max 30 gives zero at 150. A value of 20
            // ends at 250.
            double zero = esquerda + largura * -min / (max - min);
            double fim = esquerda + largura * (f.valor().doubleValue() - min) / (max - min);
            Text nome = texto(rotulo(f));
            nome.setWrappingWidth(nomes);
            nome.setX(origem);
            nome.setY(y - nome.getLayoutBounds().getHeight() / 2 + fonte * 0.8);
            Line eixo = new Line(zero, y - passo / 2 + fonte * 0.2, zero, y + passo / 2 - fonte * 0.2);
            eixo.setStroke(tema.getTextFill());
            eixo.setOpacity(0.2);
            // Starting at the smaller x makes negative bars extend left from the axis.
            Rectangle barra = new Rectangle(Math.min(zero, fim), y - fonte * 0.65, Math.abs(fim - zero), fonte * 1.3);
            barra.setFill(tema.getTextFill());
            barra.setOpacity(0.65);
            Text numero = texto(valor(f));
            numero.setY(y + fonte * 0.35);
            // Negative values put their number to the left of the bar's end; positive values put
            // it to the right.
            numero.setX(f.valor().signum() < 0
                    ? fim - numero.getLayoutBounds().getWidth() - fonte * 0.5
                    : fim + fonte * 0.5);
            Tooltip.install(barra, new Tooltip(rotulo(f) + ": " + valor(f)));
            getChildren().addAll(nome, eixo, barra, numero);
        }
    }

    private static String rotulo(ConsultasVeiculosLocal.FaixaGrafico f) {
        return f.rotulo() == null || f.rotulo().isBlank() ? "Não informado" : f.rotulo();
    }

    private static String valor(ConsultasVeiculosLocal.FaixaGrafico f) {
        return VeiculosCampos.formatar(VeiculosCampos.Campo.FATURAMENTO, f.valor());
    }

    private Text texto(String s) {
        Text t = new Text(s);
        t.setFont(tema.getFont());
        t.setFill(tema.getTextFill());
        return t;
    }
}
