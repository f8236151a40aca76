/*
 * Holds one registered service as a nullable Integer key, its name and its suggested price as a
 * BigDecimal; a null idServico lets an unsaved service be represented.
 */
package cadastro.os.CadastroServico.model;

import java.math.BigDecimal;

/**
 * Serviço cadastrado (tbl_servicocadastrado), com o preço sugerido.
 */
public class ServicoCAD {
    private Integer idServico;
    private String servico;
    private BigDecimal preco;

    public Integer getIdServico() {
        return idServico;
    }

    public void setIdServico(Integer idServico) {
        this.idServico = idServico;
    }

    public String getServico() {
        return servico;
    }

    public void setServico(String servico) {
        this.servico = servico;
    }

    public BigDecimal getPreco() {
        return preco;
    }

    public void setPreco(BigDecimal preco) {
        this.preco = preco;
    }
}
