/*
 * Draws a horizontal bar chart of amounts per refund type. Its shapes are rebuilt on every layout
 * pass from the last result passed to mostrar. Text and bars take the theme label's font and
 * color, and a change to either triggers a new layout.
 */
package relatorio.estornoprodutovendido.controller;

import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import relatorio.consulta.ConsultasEstornosVendidosLocal;

/** Gráfico em JavaFX que usa a mesma fonte e cor do rótulo de tema. */
final class EstornoGrafico extends Region {
    private final Label tema;
    private final Runnable verificarSessao;
    private ConsultasEstornosVendidosLocal.GraficoResultado dados;

    EstornoGrafico(Label tema, Runnable verificarSessao) {
        this.tema = tema;
        this.verificarSessao = verificarSessao;
        setMinHeight(Region.USE_PREF_SIZE);
        tema.fontProperty().addListener((o, a, b) -> requestLayout());
        tema.textFillProperty().addListener((o, a, b) -> requestLayout());
    }

    void mostrar(ConsultasEstornosVendidosLocal.GraficoResultado resultado) {
        dados = resultado;
        requestLayout();
    }

    void limpar() {
        dados = null;
        getChildren().clear();
        requestLayout();
    }

    boolean temDados() { return dados != null; }

    /**
     * Height grows with the theme font: a 12-point font gives 12 × 8 + 30 = 126.
     */
    @Override protected double computePrefHeight(double largura) {
        return tema.getFont().getSize() * 8.0 + 30.0;
    }

    /**
     * Runs the session check, then drops and recreates every node, so nothing from an earlier
     * result remains.
     */
    @Override protected void layoutChildren() {
        verificarSessao.run();
        getChildren().clear();
        if (dados == null || dados.faixas().isEmpty()) return;
        double fonte = tema.getFont().getSize();
        double rotulo = 0.0;
        double valor = 0.0;
        // min and max start at zero so the zero axis always lies inside the scale, even when all
        // values are positive.
        double min = 0.0;
        double max = 0.0;
        for (ConsultasEstornosVendidosLocal.Faixa faixa : dados.faixas()) {
            rotulo = Math.max(rotulo, texto(EstornoCampos.formatar(EstornoCampos.Campo.RESSARCIMENTO, faixa.ressarcimento())).getLayoutBounds().getWidth());
            valor = Math.max(valor, texto(EstornoCampos.formatar(EstornoCampos.Campo.VALOR, faixa.valor())).getLayoutBounds().getWidth());
            min = Math.min(min, faixa.valor().doubleValue());
            max = Math.max(max, faixa.valor().doubleValue());
        }
        // Prevents division by zero when every value is zero.
        if (max == min) max = min + 1.0;
        // The left margin holds the widest refund label. When any value is negative, it also holds
        // the widest amount, which is drawn left of that bar.
        double esquerda = rotulo + 18.0 + (min < 0.0 ? valor + 12.0 : 0.0);
        double largura = Math.max(1.0, getWidth() - esquerda - valor - 20.0);
        double intervalo = max - min;
        // This is the x of the zero axis. With min -50, max 150, esquerda 100 and largura 400 it
        // is 100 + 400 × 50 / 200 = 200.
        double zero = esquerda + largura * -min / intervalo;
        // Each refund type gets an equal horizontal band, with its bar centred on the band's
        // middle.
        double passo = getHeight() / dados.faixas().size();
        Line eixo = new Line(zero, 3.0, zero, getHeight() - 3.0); eixo.setStroke(tema.getTextFill()); eixo.setOpacity(0.25);
        getChildren().add(eixo);
        int i = 0;
        for (ConsultasEstornosVendidosLocal.Faixa faixa : dados.faixas()) {
            double y = passo * (i++ + 0.5);
            double fim = esquerda + largura * (faixa.valor().doubleValue() - min) / intervalo;
            Text nome = texto(EstornoCampos.formatar(EstornoCampos.Campo.RESSARCIMENTO, faixa.ressarcimento())); nome.setY(y + fonte * 0.35);
            Rectangle barra = new Rectangle(Math.min(zero, fim), y - fonte * 0.7, Math.abs(fim - zero), fonte * 1.4); barra.setFill(tema.getTextFill()); barra.setOpacity(0.65);
            Text numero = texto(EstornoCampos.formatar(EstornoCampos.Campo.VALOR, faixa.valor())); numero.setY(y + fonte * 0.35);
            // The amount of a negative value sits left of the bar end and a positive one right of
            // it, 8 pixels away.
            numero.setX(faixa.valor().signum() < 0 ? fim - numero.getLayoutBounds().getWidth() - 8.0 : fim + 8.0);
            getChildren().addAll(nome, barra, numero);
        }
    }

    private Text texto(String texto) {
        Text resultado = new Text(texto);
        resultado.setFont(tema.getFont());
        resultado.setFill(tema.getTextFill());
        return resultado;
    }
}
