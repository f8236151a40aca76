package relatorio.faturamento.model;

public class RegistroFaturamento {
}
