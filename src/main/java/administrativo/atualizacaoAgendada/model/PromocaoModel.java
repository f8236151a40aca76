/*
 * A plain Lombok bean holding one promotion's product id, promotion id and both prices as doubles,
 * with no logic of its own.
 */
package administrativo.atualizacaoAgendada.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Linha de tbl_precopromocao lida por PromocaoDao: o preço promocional vale ao ativar e o preço
 * original volta ao produto ao finalizar.
 */
@Getter
@Setter
public class PromocaoModel {
    private int idProduto;
    private int idPromocao;
    private double precoPromocional;
    private double precoOriginal;
}
