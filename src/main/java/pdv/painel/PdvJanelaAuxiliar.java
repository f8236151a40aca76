/*
 * PDV helper extending JanelaAuxiliar with the classpath paths of the FXML screens it opens, one
 * constant per screen. The constants are public final instance fields, not static, so they are
 * read through an instance. Both constructors pass straight to the base class, one with a Stage
 * and one without.
 */
package pdv.painel;

import norvotor.ui.util.JanelaAuxiliar;

import javafx.stage.Stage;

public class PdvJanelaAuxiliar extends JanelaAuxiliar 
{
    public final String LORLANEX_SAIDA = "/fxml/lorlanex/saidaLorlanex.fxml";
    
    public final String MAIN_QUANTIDADE_PRODUTO = "/fxml/pdv/legacy/quantidadeProduto.fxml";
    public final String CADASTRO_PRODUTO = "/fxml/main/cadastroProduto.fxml";
    public final String PEDIDO_FINALIZAR = "/fxml/pdv/legacy/pedido.fxml";
    public final String BUSCAR_PEDIDO = "/fxml/pdv/legacy/buscarpedidos.fxml";
    public final String VENDENDOR = "/fxml/pdv/legacy/vendendor.fxml";
    public final String CLIENTE_INFORMA = "/fxml/main/informarcliente.fxml";
    public final String VEICULO = "/fxml/main/veiculo/veiculoCompleto.fxml";
    public final String EQUIPAMENTO = "/fxml/cadastro/veiculo_equipamento/equipamento.fxml";
    public final String PERMISSAO_SENHA = "/fxml/ui/permissao.fxml";
    public final String PDV_POSPAGO = "/fxml/pdv/pdvFinal/jpospago.fxml";

    public PdvJanelaAuxiliar() 
    {
    }
    
    public PdvJanelaAuxiliar(Stage stage) 
    {
        super(stage);
    }
}
