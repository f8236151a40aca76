/*
 * Draws a horizontal bar chart of the six payment totals from a summary, taking every size and
 * color from a label's font and text fill. mostrar loads the six bars and limpar empties them.
 * Both only request a layout, and layoutChildren rebuilds every node from scratch on each pass
 * after running the session-check callback. The width decides between one and two columns, and
 * computePrefHeight uses the same rule so the height fits the grid that will be drawn.
 */
package relatorio.pedidorell.controller;

import java.math.BigDecimal;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import relatorio.consulta.ConsultasPedidosLocal;

final class PedidoGrafico extends Region {
    private record Faixa(String nome, BigDecimal valor) {}

    private final Label tema;
    private final Runnable verificarSessao;
    private List<Faixa> dados = List.of();

    PedidoGrafico(Label tema, Runnable verificarSessao) {
        this.tema = tema;
        this.verificarSessao = verificarSessao;
        setMinHeight(Region.USE_PREF_SIZE);
        // Sizes and colors are copied into the nodes at layout time, so a change to the label's
        // font or fill must force a new layout pass.
        tema.fontProperty().addListener((observavel, antigo, novo) -> requestLayout());
        tema.textFillProperty().addListener((observavel, antigo, novo) -> requestLayout());
    }

    void mostrar(ConsultasPedidosLocal.Resumo resumo) {
        var p = resumo.pagamentos();
        // layoutChildren reads these bars as index c * linhas + l, filling the first column top to
        // bottom and then the second. So it relies on exactly six entries in this order.
        dados = List.of(new Faixa("Dinheiro", p.dinheiro()), new Faixa("Débito", p.debito()),
                new Faixa("Crédito", p.credito()), new Faixa("VR / VA", p.vrVa()),
                new Faixa("Banco", p.banco()), new Faixa("Crediário", p.crediario()));
        requestLayout();
    }

    void limpar() {
        this.dados = List.of();
        getChildren().clear();
        requestLayout();
    }

    boolean temDados() {
        return !dados.isEmpty();
    }

    private int colunas(double largura) {
        // Two columns appear once the width reaches 55 times the font size; for example, a 12 pt
        // font needs at least 660 pixels.
        return largura >= tema.getFont().getSize() * 55 ? 2 : 1;
    }

    @Override
    protected double computePrefHeight(double largura) {
        // Six rows, split across the columns, each about 2.6 font sizes tall plus 20 pixels. For
        // example, a 12 pt font gives 207.2 in one column and 113.6 in two columns of three rows.
        return 6 / (double) colunas(largura) * tema.getFont().getSize() * 2.6 + 20;
    }

    @Override
    protected void layoutChildren() {
        verificarSessao.run();
        getChildren().clear();
        if (dados.isEmpty()) {
            return;
        }
        double fonte = tema.getFont().getSize();
        double rotulo = 0;
        double valor = 0;
        double min = 0;
        double max = 0;
        for (Faixa f : dados) {
            rotulo = Math.max(rotulo, texto(f.nome()).getLayoutBounds().getWidth());
            valor = Math.max(valor, texto(PedidoCampos.formatar(PedidoCampos.Campo.VALOR, f.valor()))
                    .getLayoutBounds().getWidth());
            // min and max start at zero, so the range always includes zero and the axis line
            // always falls inside the bar area.
            min = Math.min(min, f.valor().doubleValue());
            max = Math.max(max, f.valor().doubleValue());
        }
        // All values equal, for example all zero, would make max - min zero and divide by zero in
        // the scaling below.
        if (max == min) {
            max = min + 1;
        }
        int colunas = colunas(getWidth());
        int linhas = 6 / colunas;
        double coluna = (getWidth() - (colunas - 1) * 30) / colunas;
        // The left margin holds the widest label. When any value is negative, it also holds the
        // widest value text, which is drawn to the left of negative bars.
        double esquerda = rotulo + 16 + (min < 0 ? valor + 10 : 0);
        double largura = Math.max(1, coluna - esquerda - valor - 16);
        double passo = getHeight() / linhas;

        for (int c = 0; c < colunas; c++) {
            double inicio = c * (coluna + 30);
            // Maps zero into the bar area. For example, with min -50, max 150 and largura 200, the
            // axis sits 50 pixels after the margin.
            double zero = inicio + esquerda + largura * (-min) / (max - min);
            Line eixo = new Line(zero, 3, zero, getHeight() - 3);
            eixo.setStroke(tema.getTextFill());
            eixo.setOpacity(.25);
            getChildren().add(eixo);
            for (int l = 0; l < linhas; l++) {
                Faixa f = dados.get(c * linhas + l);
                double y = passo * (l + .5);
                double fim = inicio + esquerda + largura * (f.valor().doubleValue() - min) / (max - min);
                Text nome = texto(f.nome());
                nome.setX(inicio);
                nome.setY(y + fonte * .35);
                Rectangle barra = new Rectangle(Math.min(zero, fim), y - fonte * .6, Math.abs(fim - zero),
                        fonte * 1.2);
                barra.setFill(tema.getTextFill());
                barra.setOpacity(.65);
                Text numero = texto(PedidoCampos.formatar(PedidoCampos.Campo.VALOR, f.valor()));
                numero.setY(y + fonte * .35);
                // Positive and zero values put their text 8 pixels past the bar's end, and
                // negative ones put it 8 pixels before it.
                numero.setX(f.valor().signum() < 0 ? fim - numero.getLayoutBounds().getWidth() - 8 : fim + 8);
                getChildren().addAll(nome, barra, numero);
            }
        }
    }

    private Text texto(String valor) {
        Text t = new Text(valor);
        t.setFont(tema.getFont());
        t.setFill(tema.getTextFill());
        return t;
    }
}
