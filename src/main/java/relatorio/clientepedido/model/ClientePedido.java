package relatorio.clientepedido.model;

public class ClientePedido {
}
