package pdv;

/** Navegacao de alto nivel acionada a partir do FXML do PDV. */
public interface PdvTelaAcoes {
    /**
     * Called when focusing the product code or opening the menu.
     */
    void exibirVenda();
    void exibirConsultaPreco();
    void solicitarFechamento();
}
