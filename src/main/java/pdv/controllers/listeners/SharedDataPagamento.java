/*
 * Holds one shared set of JavaFX properties for the payment flow, reached through getInstance, so
 * screens can pass amounts and cancel signals without holding references to each other. There are
 * flags for cash, card and bank transfer and amounts for cash and transfer; screens listen on the
 * property getters and other code fires changes through the trigger methods.
 */
package pdv.controllers.listeners;

import java.math.BigDecimal;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class SharedDataPagamento {


private static final SharedDataPagamento instance = new SharedDataPagamento();

private final BooleanProperty dinheiroCancelado = new SimpleBooleanProperty();
private final ObjectProperty<BigDecimal> valorDinheiro = new SimpleObjectProperty<>();

private final BooleanProperty cartaoCancelado = new SimpleBooleanProperty();

private final BooleanProperty transfBancariaCancelado = new SimpleBooleanProperty();
private final ObjectProperty<BigDecimal> valorTransfBancaria = new SimpleObjectProperty<>();

private SharedDataPagamento() {}

public static SharedDataPagamento getInstance() {
        return instance;
}

public BooleanProperty recebidoDinheiroProperty() {
        return dinheiroCancelado;
  }

/**
 * Sets the opposite value first and then the requested one, so listeners see a change even when
 * the flag already held that value; e.g. with the flag at true, calling with true fires true to
 * false and then false to true.
 */
public void triggerEventDinheiroCancelado(boolean dinheiroCancelado) {
        this.dinheiroCancelado.set(!dinheiroCancelado);
        this.dinheiroCancelado.set(dinheiroCancelado);
  }

public ObjectProperty<BigDecimal> valorDinheiroProperty() {
        return valorDinheiro;
  }

public BooleanProperty recebidoCartaoProperty() {
        return cartaoCancelado;
  }

/**
 * Same set-opposite-then-set pattern as the cash trigger.
 */
public void triggerEventCartaoCancelado(boolean cartaoCancelado) {
        this.cartaoCancelado.set(!cartaoCancelado);
        this.cartaoCancelado.set(cartaoCancelado);
  }

public BooleanProperty recebidoTransfBancariaProperty() {
        return transfBancariaCancelado;
  }

public void triggerEventTransfBancariaCancelado(boolean transfBancariaCancelado) {
        this.transfBancariaCancelado.set(!transfBancariaCancelado);
        this.transfBancariaCancelado.set(transfBancariaCancelado);
  }

public ObjectProperty<BigDecimal> valorTransfBancariaProperty() {
        return valorTransfBancaria;
  }
}
