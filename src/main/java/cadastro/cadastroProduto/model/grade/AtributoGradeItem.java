/*
 * Holds one grade attribute: an integer id and a text name, each kept in a JavaFX property. The
 * getters and setters read and write through those properties, so anything bound to or observing
 * them sees the change.
 */
package cadastro.cadastroProduto.model.grade;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class AtributoGradeItem {
    private final IntegerProperty idAtributo = new SimpleIntegerProperty();
    private final StringProperty atributo    = new SimpleStringProperty("");

    public AtributoGradeItem(int id, String atributo) {
        this.idAtributo.set(id);
        this.atributo.set(atributo);
    }

    public int getIdAtributo() { return idAtributo.get(); }
    public void setIdAtributo(int id) { this.idAtributo.set(id); }
    /**
     * Returns the property object itself, not a copy of its value, so a listener attached to it is
     * notified of every later setIdAtributo call.
     */
    public IntegerProperty idAtributoProperty() { return idAtributo; }

    public String getAtributo() { return atributo.get(); }
    public void setAtributo(String v) { this.atributo.set(v); }
    public StringProperty atributoProperty() { return atributo; }
}
