/*
 * Keeps the current cart in a JavaFX property. novoCarrinho swaps in a fresh instance, and
 * listeners on the property see the change, while earlier references still point to the old cart.
 */
package core.carrinho.model;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class CarrinhoStore {
	private final ObjectProperty<Carrinho> carrinho = new SimpleObjectProperty<>(new Carrinho());

	public ObjectProperty<Carrinho> carrinhoProperty() {
		return carrinho;
	}

	public Carrinho getCarrinho() {
		return carrinho.get();
	}

	public void novoCarrinho() {
		carrinho.set(new Carrinho());
	}
}
