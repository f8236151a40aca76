package relatorio.clienteItem.model;

public class ClienteItem {
}
