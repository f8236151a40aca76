/*
 * Sits between the screens and the DAO. Load and save both pass the configuration through validar,
 * so values outside 1 to 60 are refused whether they come from the user or from the database.
 * Static helpers map between installment counts and card configuration indices, swapping 50 and 51
 * for 150 and 151.
 */
package ajuste.parcelamento.service;

import ajuste.parcelamento.dao.ParcelamentoConfiguracaoDAO;
import ajuste.parcelamento.model.ParcelamentoConfiguracao;

public class ParcelamentoConfiguracaoService {

    public static final int MINIMO_PARCELAS = 1;
    public static final int MAXIMO_PARCELAS = 60;
    public static final int PADRAO_PARCELAS = 12;

    public static final int INDICE_VALE_REFEICAO = 50;
    public static final int INDICE_VALE_ALIMENTACAO = 51;

    private static final int INDICE_CREDITO_50 = 150;
    private static final int INDICE_CREDITO_51 = 151;

    private final ParcelamentoConfiguracaoDAO dao;

    public ParcelamentoConfiguracaoService() {
        this(new ParcelamentoConfiguracaoDAO());
    }

    ParcelamentoConfiguracaoService(ParcelamentoConfiguracaoDAO dao) {
        this.dao = dao;
    }

    public ParcelamentoConfiguracao carregar() throws Exception {
        return validar(dao.carregar());
    }

    public void salvar(int maximoCartao, int maximoPospago) throws Exception {
        dao.salvar(validar(new ParcelamentoConfiguracao(maximoCartao, maximoPospago)));
    }

    /**
     * Static, so a caller can check a configuration without a DAO. It returns the same object, so
     * it can wrap a load or a save call directly.
     */
    public static ParcelamentoConfiguracao validar(ParcelamentoConfiguracao configuracao) {
        if (configuracao == null) {
            throw new IllegalArgumentException("Informe a configuração de parcelamento.");
        }
        validarLimite(configuracao.maximoCartao(), "cartão");
        validarLimite(configuracao.maximoPospago(), "pós-pago");
        return configuracao;
    }

    /**
     * Example: 50 gives 150, 51 gives 151, and 12 stays 12. parcelasDoIndiceCartao undoes this,
     * turning 150 back into 50.
     */
    public static int indiceConfiguracaoCartao(int parcelas) {
        if (parcelas == INDICE_VALE_REFEICAO)   return INDICE_CREDITO_50;
        if (parcelas == INDICE_VALE_ALIMENTACAO) return INDICE_CREDITO_51;
        return parcelas;
    }

    public static int parcelasDoIndiceCartao(int index) {
        if (index == INDICE_CREDITO_50) return INDICE_VALE_REFEICAO;
        if (index == INDICE_CREDITO_51) return INDICE_VALE_ALIMENTACAO;
        return index;
    }

    public static boolean indiceVale(int index) {
        return index == INDICE_VALE_REFEICAO || index == INDICE_VALE_ALIMENTACAO;
    }

    private static void validarLimite(int limite, String tipo) {
        // Both ends are inclusive: 1 and 60 pass, while 0 and 61 throw with a message naming the
        // field type.
        if (limite < MINIMO_PARCELAS || limite > MAXIMO_PARCELAS) {
            throw new IllegalArgumentException(
                "O máximo de parcelas do " + tipo + " deve ficar entre "
                + MINIMO_PARCELAS + " e " + MAXIMO_PARCELAS + ".");
        }
    }
}
