/*
 * Wraps a single grade variable value in a JavaFX string property that starts empty and is then
 * set by the constructor. AtributoGradeService builds one of these for each string the DAO
 * returns.
 */
package cadastro.cadastroProduto.model.grade;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class VariavelGradeItem {
    private final StringProperty atributo = new SimpleStringProperty("");

    public VariavelGradeItem(String atributo) {
        this.atributo.set(atributo);
    }

    public String getAtributo() { return atributo.get(); }
    public void setAtributo(String v) { this.atributo.set(v); }
    public StringProperty atributoProperty() { return atributo; }
}
