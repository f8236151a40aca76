/*
 * Draws a bar chart of revenue per band: seven weekday bars for the DIAS section, otherwise one
 * bar per hourly band. The font and text colour come from a shared Label, and any change to either
 * triggers a new layout. mostrar stores a sorted copy of the data, and each layout pass clears
 * every node and rebuilds the chart: a five-step value grid, bars measured from the zero line,
 * centred band labels, and, for weekdays only, value labels on the bars. The size calculations
 * read the same data and font, so new data also changes the requested width.
 */
package main.relatorio.perfil;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import relatorio.consulta.ConsultaPerfilVendas.Faixa;

final class PerfilGrafico extends Region {
    /**
     * Supplies only the font and text fill used for every text, line and bar. It is never added as
     * a child.
     */
    private final Label tema;
    /**
     * Runs at the start of every layoutChildren call, before anything is drawn.
     */
    private final Runnable verificarSessao;
    private PerfilCampos.Secao secao = PerfilCampos.Secao.DIAS;
    private List<Faixa> dados = List.of();

    PerfilGrafico(Label tema, Runnable verificarSessao) {
        this.tema = tema;
        this.verificarSessao = verificarSessao;
        tema.fontProperty().addListener((o,a,b) -> requestLayout());
        tema.textFillProperty().addListener((o,a,b) -> requestLayout());
    }

    void mostrar(PerfilCampos.Secao secao, List<Faixa> faixas) {
        this.secao = secao;
        // Sorts in NATURAL order, so bars follow that order and not the caller's order.
        // List.copyOf makes the stored list immutable and rejects null elements.
        dados = List.copyOf(PerfilCampos.ordenar(secao, faixas, PerfilCampos.Ordem.NATURAL));
        requestLayout();
    }

    /**
     * Also removes the drawn nodes at once, without waiting for the next layout pass.
     */
    void limpar() { dados = List.of(); getChildren().clear(); requestLayout(); }
    boolean temDados() { return !dados.isEmpty(); }
    List<Faixa> dados() { return dados; }

    /**
     * Height is declared as depending on width, but computePrefHeight ignores the width and uses
     * only the font size.
     */
    @Override public Orientation getContentBias() { return Orientation.HORIZONTAL; }
    @Override protected double computeMinHeight(double width) { return computePrefHeight(width); }
    /**
     * With a 12 px font: 12 * 15 + 50 = 230 px.
     */
    @Override protected double computePrefHeight(double width) { return tema.getFont().getSize() * 15.0 + 50.0; }
    /**
     * The value axis is at least six font sizes wide, and wider if any formatted revenue is
     * longer. Weekdays reserve that width plus 12 for each of 7 columns, and hours reserve the
     * width of "00h" plus 16 for each of 24 columns. Example with a 12 px font and short labels:
     * 72 + 28 + 7 * 84 = 688 px.
     */
    @Override protected double computeMinWidth(double height) {
        double fonte = tema.getFont().getSize();
        double eixo = fonte * 6.0;
        for (Faixa faixa : dados) eixo = Math.max(eixo, texto(PerfilCampos.formatar(PerfilCampos.Campo.FATURAMENTO,
                faixa.faturamento())).getLayoutBounds().getWidth());
        return eixo + 28.0 + (secao == PerfilCampos.Secao.DIAS
                ? 7.0 * (eixo + 12.0) : 24.0 * (texto("00h").getLayoutBounds().getWidth() + 16.0));
    }
    @Override protected double computePrefWidth(double height) { return computeMinWidth(height); }

    @Override protected void layoutChildren() {
        verificarSessao.run();
        getChildren().clear();
        if (dados.isEmpty()) return;

        // min and max start at 0, so the zero line always lies inside the plotted range, even when
        // every value is positive.
        double fonte = tema.getFont().getSize(), min = 0, max = 0;
        for (Faixa faixa : dados) {
            min = Math.min(min, faixa.faturamento().doubleValue());
            max = Math.max(max, faixa.faturamento().doubleValue());
        }
        // Avoids dividing by zero when every value is equal, for example when all values are 0 the
        // range becomes 0 to 1.
        if (min == max) max = min + 1.0;
        // A negative weekday bar gets its value label below its end, which can reach the bottom of
        // the plot. The footer is therefore taller and the weekday labels move further down.
        boolean valorNegativoNoRodape = secao == PerfilCampos.Secao.DIAS && min < 0.0;
        double rodape = fonte * (valorNegativoNoRodape ? 4.5 : 2.7), top = fonte * 2.1;
        double height = Math.max(1.0, getHeight() - top - rodape), axisW = 0;
        // Measures the five grid labels, at 0/4 to 4/4 of the range, so the plot starts right of
        // the widest one. Example with min 0 and max 200: labels for 0, 50, 100, 150 and 200.
        for (int i = 0; i <= 4; i++)
            axisW = Math.max(axisW, texto(moeda(min + (max - min) * i / 4.0)).getLayoutBounds().getWidth());
        axisW += 16;
        // Leaves a 12 px right margin. Each band gets an equal share, with a floor of 1 px so tiny
        // sizes never go to zero or negative.
        double width = Math.max(1.0, getWidth() - axisW - 12.0), group = width / dados.size();

        for (int i = 0; i <= 4; i++) {
            double valor = min + (max - min) * i / 4.0;
            // Maps values linearly: max lands at top and min at top + height.
            double y = top + height * (max - valor) / (max - min);
            Text label = texto(moeda(valor));
            // Right-aligns each grid label 10 px left of the axis.
            label.setX(axisW - label.getLayoutBounds().getWidth() - 10);
            label.setY(y + fonte * 0.3);
            Line line = new Line(axisW, y, axisW + width, y);
            line.setStroke(tema.getTextFill());
            line.setOpacity(0.15);
            getChildren().addAll(line, label);
        }

        // The y position of value 0, which every bar extends from.
        double zero = top + height * max / (max - min);
        for (int i = 0; i < dados.size(); i++) {
            Faixa faixa = dados.get(i);
            double cx = axisW + group * (i + 0.5);
            double y = top + height * (max - faixa.faturamento().doubleValue()) / (max - min);
            // The bar spans from the value to the zero line, so negative values hang below it. Its
            // width is 64% of the band, centred on cx.
            Rectangle bar = new Rectangle(cx - group * 0.32, Math.min(y, zero),
                    group * 0.64, Math.max(0, Math.abs(zero - y)));
            bar.setFill(tema.getTextFill());
            bar.setOpacity(0.65);
            String nome = PerfilCampos.faixa(secao, faixa);
            Tooltip.install(bar, new Tooltip(nome + " • " + PerfilCampos.formatar(PerfilCampos.Campo.FATURAMENTO,
                    faixa.faturamento())));

            Text label = texto(secao == PerfilCampos.Secao.DIAS ? diaCurto(faixa.diaSemana())
                    : String.format(Locale.ROOT, "%02dh", faixa.hora()));
            label.setX(cx - label.getLayoutBounds().getWidth() / 2.0);
            label.setY(top + height + fonte * (valorNegativoNoRodape ? 3.3 : 1.6));
            getChildren().addAll(bar, label);

            if (secao == PerfilCampos.Secao.DIAS) {
                Text value = texto(PerfilCampos.formatar(PerfilCampos.Campo.FATURAMENTO, faixa.faturamento()));
                value.setX(cx - value.getLayoutBounds().getWidth() / 2.0);
                // Places the value label 8 px above a positive bar's top, or 1.2 font sizes below
                // a negative bar's end.
                value.setY(faixa.faturamento().signum() < 0 ? y + fonte * 1.2 : y - 8);
                getChildren().add(value);
            }
        }
    }

    /**
     * Maps 1 through 7 to Monday through Sunday abbreviations. Any other number is shown as
     * digits.
     */
    private static String diaCurto(int dia) { return switch (dia) {
        case 1 -> "Seg"; case 2 -> "Ter"; case 3 -> "Qua"; case 4 -> "Qui"; case 5 -> "Sex";
        case 6 -> "Sáb"; case 7 -> "Dom"; default -> Integer.toString(dia); }; }
    /**
     * Formats grid values through the same revenue formatter as the bar values.
     */
    private String moeda(double valor) { return PerfilCampos.formatar(PerfilCampos.Campo.FATURAMENTO,
            BigDecimal.valueOf(valor)); }
    private Text texto(String texto) { Text t = new Text(texto); t.setFont(tema.getFont()); t.setFill(tema.getTextFill()); return t; }
}
