/*
 * Thin layer over ConfiguracaoCartaoDAO that supplies the card installment maximum from
 * ParcelamentoConfiguracaoService. novo and carregarDetalhes reload that setting on every call, so
 * row creation follows its current value, while the other methods pass straight through.
 */
package financeiro.configuracartao.service;

import ajuste.parcelamento.service.ParcelamentoConfiguracaoService;

import financeiro.configuracartao.dao.ConfiguracaoCartaoDAO;
import financeiro.configuracartao.model.CartaoCreditoDTO;

import java.util.List;
import java.util.Map;

public class ConfiguracaoCartaoService {

    private final ConfiguracaoCartaoDAO dao =
            new ConfiguracaoCartaoDAO();

    private final ParcelamentoConfiguracaoService parcelamentoService =
            new ParcelamentoConfiguracaoService();

    /**
     * The maximum sets how many installment rows the new group gets; the DAO's -1 and 0 results
     * pass through unchanged.
     */
    public int novo() throws Exception {
        var parcelas =
                parcelamentoService.carregar();

        return dao.novo(parcelas.maximoCartao());
    }

    public List<String> carregar() throws Exception {
        return dao.carregar();
    }

    public Map<Integer, CartaoCreditoDTO>
    carregarDetalhes(String grupo) throws Exception {
        // Reloaded here so that opening a group also creates rows for any installment counts added
        // since the group was made.
        var parcelas =
                parcelamentoService.carregar();

        return dao.carregarDetalhes(
                grupo,
                parcelas.maximoCartao()
        );
    }

    public boolean deletar(String grupo) throws Exception {
        return dao.deletar(grupo);
    }

    public void salvar(String selecionado,
                       String renomear,
                       boolean tef,
                       Map<Integer, CartaoCreditoDTO> cartoes)
            throws Exception {
        dao.salvar(selecionado,
                renomear,
                tef,
                cartoes);
    }
}
