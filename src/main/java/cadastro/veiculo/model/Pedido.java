package cadastro.veiculo.model;

public class Pedido {
}
