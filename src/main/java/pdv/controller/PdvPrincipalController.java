/*
 * Contract for the main sale screen: it receives its stage and loads an order by id for receiving.
 */
package pdv.controller;

import javafx.stage.Stage;

public interface PdvPrincipalController {

    void setStage(Stage palco);

    void carregarPedidoParaRecebimento(Integer pedidoId);
}
