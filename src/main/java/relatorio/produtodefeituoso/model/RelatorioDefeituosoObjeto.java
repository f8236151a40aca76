/*
 * Carries one row of the defective-product report as plain mutable fields with getters and
 * setters, without checks. The DAO fills all nine fields from one joined query row.
 */
package relatorio.produtodefeituoso.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public class RelatorioDefeituosoObjeto {
	/**
	 * Read from the nome column of the joined result by column label alone.
	 */
	private String nome;
    private String relatorio;
	private String codigoFabricante;
	private String codigoBarra;
	private String grupoProduto;
	/**
	 * Filled from the column caracteristicaproduto, in the singular, unlike this field's name.
	 */
	private String caracteristicasProduto;
	/**
	 * prejuizo and quantidade are BigDecimal, so decimal values from the database arrive without
	 * floating-point rounding.
	 */
	private BigDecimal prejuizo;
	private BigDecimal quantidade;
	/**
	 * Holds the record's timestamp converted to LocalDateTime, which carries no time zone.
	 */
	private LocalDateTime horadata;
	
	public String getNome() {
		return nome;
	}
	
	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getRelatorio() {
		return relatorio;
	}

	public void setRelatorio(String relatorio) {
		this.relatorio = relatorio;
	}

	public String getCodigoFabricante() {
		return codigoFabricante;
	}
	
	public void setCodigoFabricante(String codigoFabricante) {
		this.codigoFabricante = codigoFabricante;
	}
	
	public String getCodigoBarra() {
		return codigoBarra;
	}
	
	public void setCodigoBarra(String codigoBarra) {
		this.codigoBarra = codigoBarra;
	}
	
	public String getGrupoProduto() {
		return grupoProduto;
	}
	
	public void setGrupoProduto(String grupoProduto) {
		this.grupoProduto = grupoProduto;
	}
	
	public String getCaracteristicasProduto() {
		return caracteristicasProduto;
	}
	
	public void setCaracteristicasProduto(String caracteristicasProduto) {
		this.caracteristicasProduto = caracteristicasProduto;
	}
	
	public BigDecimal getPrejuizo() {
		return prejuizo;
	}
	
	public void setPrejuizo(BigDecimal prejuizo) {
		this.prejuizo = prejuizo;
	}
	
	public BigDecimal getQuantidade() {
		return quantidade;
	}
	
	public void setQuantidade(BigDecimal quantidade) {
		this.quantidade = quantidade;
	}
	
	public LocalDateTime getHoradata() {
		return horadata;
	}
	
	public void setHoradata(LocalDateTime horadata) {
		this.horadata = horadata;
	}
	
}
