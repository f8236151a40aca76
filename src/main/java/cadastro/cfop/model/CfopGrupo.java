/*
 * Holds one CFOP configuration row as JavaFX observable properties, so a table can bind to each
 * value and edit it in place. The id is fixed. The enabled flag, the operation text and the twelve
 * code strings can change through their properties. The constructor trims every incoming string
 * and turns null into an empty string, so freshly built rows never hold null. textoPesquisa
 * flattens the id and all texts into one string for free-text filtering.
 */
package cadastro.cfop.model;

import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CfopGrupo {
    private final int id;
    private final BooleanProperty habilitado;
    /**
     * The cfop fields hold the note and entry codes for normal operations. The dev fields hold the
     * same pairs for returns, matched by the digit in their name.
     */
    private final StringProperty operacao, cfop5, cfop1, cfop6, cfop2, cfop7, cfop3;
    private final StringProperty dev5, dev1, dev6, dev2, dev7, dev3;

    public CfopGrupo(int id, boolean habilitado, String operacao, String cfop5, String cfop1, String cfop6, String cfop2, String cfop7, String cfop3, String dev5,
                     String dev1, String dev6, String dev2, String dev7, String dev3) {
        // Every string goes through propriedade here, so surrounding spaces from storage or input
        // are gone before any getter or binding sees them.
        this.id = id; this.habilitado = new SimpleBooleanProperty(habilitado); this.operacao = propriedade(operacao); this.cfop5 = propriedade(cfop5); this.cfop1 = propriedade(cfop1); this.cfop6 = propriedade(cfop6); this.cfop2 = propriedade(cfop2); this.cfop7 = propriedade(cfop7); this.cfop3 = propriedade(cfop3); this.dev5 = propriedade(dev5); this.dev1 = propriedade(dev1); this.dev6 = propriedade(dev6); this.dev2 = propriedade(dev2); this.dev7 = propriedade(dev7); this.dev3 = propriedade(dev3);
    }

    /**
     * Null becomes "" rather than a null-valued property, so callers can call isEmpty() or trim()
     * on initial values without a null check.
     */
    private static StringProperty propriedade(String valor) { return new SimpleStringProperty(valor == null ? "" : valor.trim()); }
    public int getId() { return id; }
    public boolean isHabilitado() { return habilitado.get(); }
    public void setHabilitado(boolean valor) { habilitado.set(valor); }
    public BooleanProperty habilitadoProperty() { return habilitado; }
    public StringProperty operacaoProperty() { return operacao; }
    public String getOperacao() { return operacao.get(); }
    public StringProperty cfop5Property() { return cfop5; }
    public StringProperty cfop1Property() { return cfop1; }
    public StringProperty cfop6Property() { return cfop6; }
    public StringProperty cfop2Property() { return cfop2; }
    public StringProperty cfop7Property() { return cfop7; }
    public StringProperty cfop3Property() { return cfop3; }
    public StringProperty dev5Property() { return dev5; }
    public StringProperty dev1Property() { return dev1; }
    public StringProperty dev6Property() { return dev6; }
    public StringProperty dev2Property() { return dev2; }
    public StringProperty dev7Property() { return dev7; }
    public StringProperty dev3Property() { return dev3; }
    public String getCfop5() { return cfop5.get(); }
    public String getCfop1() { return cfop1.get(); }
    public String getCfop6() { return cfop6.get(); }
    public String getCfop2() { return cfop2.get(); }
    public String getCfop7() { return cfop7.get(); }
    public String getCfop3() { return cfop3.get(); }
    public String getDev5() { return dev5.get(); }
    public String getDev1() { return dev1.get(); }
    public String getDev6() { return dev6.get(); }
    public String getDev2() { return dev2.get(); }
    public String getDev7() { return dev7.get(); }
    public String getDev3() { return dev3.get(); }

    /**
     * Values are joined with single spaces starting from "", then trimmed, and empty fields still
     * add their separator. For example, id 3, operation "Compra", cfop5 "5102", cfop6 "6102" and
     * the rest empty gives "3 Compra 5102  6102", with two spaces where cfop1 is empty.
     */
    public String textoPesquisa() { return Stream.of(Integer.toString(id), getOperacao(), getCfop5(), getCfop1(), getCfop6(), getCfop2(), getCfop7(), getCfop3(), getDev5(), getDev1(), getDev6(), getDev2(), getDev7(), getDev3()).reduce("", (a, b) -> a + " " + b).trim(); }
}
