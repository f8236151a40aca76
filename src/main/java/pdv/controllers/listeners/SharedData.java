package pdv.controllers.listeners;

import core.carrinho.model.ListProd;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Process-wide holder of observable properties that lets PDV controllers exchange cart events
 * without holding references to each other.
 */
public class SharedData {


private static final SharedData instance = new SharedData();

    // Propriedade observável
private ObjectProperty<List<ListProd>> produtos = new SimpleObjectProperty<>();
private ObjectProperty<ListProd> produtoAdd = new SimpleObjectProperty<>();
/**
 * Stays false between events. Listeners react to the change to true raised by triggerEvent.
 */
private BooleanProperty btDeletarUltimoClick = new SimpleBooleanProperty(false);

    // Construtor privado para evitar instanciação externa
private SharedData() {}

    // Método estático para acessar a instância única
public static SharedData getInstance() {
        return instance;
}

    // Getter para a lista
public ObjectProperty<List<ListProd>> produtosProperty() {
        return produtos;
}

public ObjectProperty<ListProd> produtoAddProperty() {
        return produtoAdd;
}

public ObjectProperty<ListProd> produtoRemoverProperty() {
        return produtoAdd;
}

public BooleanProperty removerUltimoItemProperty() {
        return btDeletarUltimoClick;
}

/**
 * Sets true and then false at once, so every call fires a change, even on repeated clicks. A
 * listener acting only on true sees one event per call.
 */
public void triggerEvent() {
        // Muda o valor para true e depois volta para false
        btDeletarUltimoClick.set(true);  // Altera o valor para true
        btDeletarUltimoClick.set(false); // Volta para false
}
}
