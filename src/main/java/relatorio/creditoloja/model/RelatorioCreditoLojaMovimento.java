package relatorio.creditoloja.model;

public class RelatorioCreditoLojaMovimento {
}
