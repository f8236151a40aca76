package cadastro.os.pedidoRellOS.model;

public class PedidoRealizadoOSModel {
}
