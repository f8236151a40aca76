/*
 * Draws an ABC chart as a JavaFX region: one bar per item scaled against the first item's value, a
 * polyline of cumulative percentages on a 0–100% right-hand scale, and dashed lines at the two
 * class limits. mostrar stores the data and limpar drops it, and both only request a layout. Every
 * node is rebuilt from scratch in layoutChildren. Fonts and colours are read from the supplied
 * label, and changes to that label's font or fill also trigger a relayout.
 */
package main.relatorio.abc;

import java.math.BigDecimal;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import relatorio.consulta.ConsultaRankingProdutos;
import relatorio.consulta.ConsultasCurvaAbc;

final class CurvaAbcGrafico extends Region {

    /**
     * Label used only as a style source: its font size sets the margins and heights, and its text
     * fill colours every shape.
     */
    private final Label tema;
    private final Runnable verificarSessao;
    private ConsultasCurvaAbc.GraficoResultado dados;
    private ConsultaRankingProdutos.Parametros parametros;

    CurvaAbcGrafico(Label tema, Runnable verificarSessao) {
        this.tema = tema;
        this.verificarSessao = verificarSessao;
        setMinHeight(Region.USE_PREF_SIZE);
        // Margins and colours are derived from this label, so any change to its font or fill must
        // redraw the chart.
        tema.fontProperty().addListener((observavel, antiga, nova) -> requestLayout());
        tema.textFillProperty().addListener((observavel, antiga, nova) -> requestLayout());
    }

    void mostrar(ConsultasCurvaAbc.GraficoResultado dados,
            ConsultaRankingProdutos.Parametros parametros) {
        this.dados = dados;
        this.parametros = parametros;
        requestLayout();
    }

    void limpar() {
        dados = null;
        parametros = null;
        getChildren().clear();
        requestLayout();
    }

    boolean temDados() {
        return dados != null;
    }

    @Override
    protected double computePrefHeight(double largura) {
        // Height grows with the font: a font of size 12 gives 12 × 12 + 55 = 199 pixels.
        return tema.getFont().getSize() * 12 + 55;
    }

    @Override
    protected void layoutChildren() {
        // The check runs before anything is cleared, so if it throws, the previous drawing stays
        // in place.
        verificarSessao.run();
        // All shapes are recreated on each pass; with no data or an empty item list the region
        // stays empty.
        getChildren().clear();
        if (dados == null || dados.itens().isEmpty()) {
            return;
        }
        double fonte = tema.getFont().getSize();
        double altura = getHeight();
        double direita = getWidth() - fonte * 4;
        String maximo = CurvaAbcCampos.formatar(
                CurvaAbcCampos.Campo.VALOR,
                dados.itens().getFirst().valor(), parametros.criterio());
        Text medida = texto(maximo);
        // The left margin fits the formatted value of the first item, which is also the top of the
        // value axis, plus 16 pixels; the right margin of four font sizes holds the percent
        // labels.
        double esquerda = medida.getLayoutBounds().getWidth() + 16;
        double topo = fonte * 1.6;
        // Two font sizes are left below the plot for the position numbers, and 1.6 above it.
        double fundo = altura - fonte * 2.0;
        double largura = direita - esquerda;
        double h = fundo - topo;
        // A plot area narrower than 40 or shorter than 30 pixels draws nothing.
        if (largura < 40 || h < 30) {
            return;
        }
        Paint cor = tema.getTextFill();
        // The curve, points and limit lines use a paler variant of a Color fill (saturation ×
        // 0.65, brightness × 1.5); a paint that is not a Color is used as is.
        Paint linha = cor instanceof Color c ? c.deriveColor(0, 0.65, 1.5, 1) : cor;
        double max = dados.itens().getFirst().valor().doubleValue();
        // Five grid lines sit at 0, 25, 50, 75 and 100% of the height. With h = 200 and fundo =
        // 300, i = 2 gives y = 200, a left label of half the first item's value and a right label
        // of 50%.
        for (int i = 0; i <= 4; i++) {
            double y = fundo - h * i / 4;
            Line grade = new Line(esquerda, y, direita, y);
            grade.setStroke(cor);
            grade.setOpacity(.15);
            getChildren().add(grade);
            rotulo(CurvaAbcCampos.formatar(CurvaAbcCampos.Campo.VALOR,
                    BigDecimal.valueOf(max * i / 4), parametros.criterio()),
                    0, y + fonte * .3);
            rotulo(i * 25 + "%", direita + 8, y + fonte * .3);
        }
        // Dashed reference lines mark the A and B limits on the cumulative scale: limiteA = 80
        // with h = 200 sits 160 pixels above the bottom.
        for (int limite : new int[]{parametros.limiteA(), parametros.limiteB()}) {
            double y = fundo - h * limite / 100;
            Line ref = new Line(esquerda, y, direita, y);
            ref.setStroke(linha);
            ref.getStrokeDashArray().setAll(5d, 5d);
            getChildren().add(ref);
            rotulo(limite + "%", esquerda + 4, y - 3);
        }
        Polyline curva = new Polyline();
        curva.setStroke(linha);
        curva.setStrokeWidth(2.5);
        curva.setFill(null);
        // Each item gets an equal slot. With 600 pixels and 10 items the slot is 60, the first
        // centre is 30 pixels right of the left margin, and its bar is 36 pixels wide.
        double passo = largura / dados.itens().size();
        int indice = 0;
        for (ConsultaRankingProdutos.Item item : dados.itens()) {
            double x = esquerda + passo * (indice++ + .5);
            // Bars are scaled against the first item's value, so that item reaches the top of the
            // plot.
            double y = fundo - h * item.valor().doubleValue() / max;
            Rectangle barra = new Rectangle(x - passo * .3, y, passo * .6, fundo - y);
            barra.setFill(cor);
            barra.setOpacity(.5);
            getChildren().add(barra);
            double acumulado = item.acumuladoPercentual().doubleValue();
            // The cumulative point uses the fixed 0–100 scale instead: 80% sits at 80% of the plot
            // height.
            double cy = fundo - h * acumulado / 100;
            curva.getPoints().addAll(x, cy);
            Circle ponto = new Circle(x, cy, 4, linha);
            getChildren().add(ponto);
            String ajuda = item.posicao() + ". " + item.produto() + "\n"
                    + CurvaAbcCampos.formatar(CurvaAbcCampos.Campo.VALOR,
                    item.valor(), parametros.criterio())
                    + "\nAcumulado: " + CurvaAbcCampos.formatar(
                            CurvaAbcCampos.Campo.ACUMULADO,
                            item.acumuladoPercentual(), parametros.criterio());
            // The bar and the point carry the same tooltip, showing position, product, value and
            // cumulative share.
            Tooltip.install(barra, new Tooltip(ajuda));
            Tooltip.install(ponto, new Tooltip(ajuda));
            rotulo(Integer.toString(item.posicao()), x - fonte * .3, fundo + fonte * 1.4);
        }
        getChildren().add(curva);
        // The polyline is added last but moved to the back of the children, so the bars and
        // points, which hold the tooltips, are drawn over it.
        curva.toBack();
    }

    private Text texto(String valor) {
        Text t = new Text(valor);
        t.setFont(tema.getFont());
        t.setFill(tema.getTextFill());
        return t;
    }

    private void rotulo(String valor, double x, double y) {
        Text t = texto(valor);
        t.setX(x);
        t.setY(y);
        getChildren().add(t);
    }
}
