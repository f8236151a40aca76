/*
 * Pairs one attribute value with a selectable flag, so a checkbox list can mark which values go
 * into a grid.
 */
package cadastro.cadastroProduto.model.grade;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Variável de um atributo de grade oferecida para marcar ao montar a grade. A marcação fica numa
 * propriedade JavaFX para a caixa de seleção da lista.
 */
public class GradeAtributoOpcao {

    private final String variavel;
    /**
     * Starts unchecked. The getter, the setter and a bound checkbox all read and write this one
     * property, so a change from any side shows on the others.
     */
    private final BooleanProperty selecionado = new SimpleBooleanProperty(false);

    public GradeAtributoOpcao(String variavel) {
        this.variavel = variavel;
    }

    public String getVariavel() {
        return variavel;
    }

    public boolean isSelecionado() {
        return selecionado.get();
    }

    public void setSelecionado(boolean selecionado) {
        this.selecionado.set(selecionado);
    }

    public BooleanProperty selecionadoProperty() {
        return selecionado;
    }

    @Override
    public String toString() {
        return variavel;
    }
}
