/*
 * One row of a product's stock history. It is either a stock movement filled by setters or a
 * registration change built by alteracaoCadastro with before and after quantity, cost and price.
 * For movement rows, the derived getters read funcao ("1" for entry, "2" for exit), idNotaFiscal,
 * idPedido, status and obs. From these they pick a type label, a document, a signed quantity and
 * the unit figures that apply, and the formatted getters render them with FormatGeral. For
 * registration-change rows, the derived numeric getters return null. The quantity, average-cost
 * and price texts show "start > end" transitions, while the unit-cost text is empty.
 */
package cadastro.cadastroProduto.model.detalhe;

import norvotor.ui.metodos.FormatGeral;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public class MovimentoProduto {

	/**
	 * Read by getPrecoUnitarioMovimento, and only for exit rows that have an order id.
	 */
	private BigDecimal liq;
	private LocalDateTime datahora;
	private String nome;
	private String funcao;
	private String idNotaFiscal;
	private BigDecimal quantidade;
	private BigDecimal valor;
	private String idPedido;
	private BigDecimal preco;
	private BigDecimal custoMedido;
	private String xml;
	/**
	 * Mapped to a label by statusPed; codes other than 1 to 5 and 7 read as ESTORNO.
	 */
	private Integer status;
	private String obs;
	/**
	 * Set only by the alteracaoCadastro factory. Otherwise it stays false. getTipo and the
	 * quantity, cost and price getters check it before anything else.
	 */
	private boolean alteracaoCadastro;
	/**
	 * These before and after figures are used only when alteracaoCadastro is true, to build the
	 * transition texts.
	 */
	private BigDecimal quantidadeInicialCadastro;
	private BigDecimal quantidadeFinalCadastro;
	private BigDecimal custoInicialCadastro;
	private BigDecimal custoFinalCadastro;
	private BigDecimal precoInicialCadastro;
	private BigDecimal precoFinalCadastro;
	
	/**
	 * funcao, nome and the movement fields stay null here, so getDocumento returns "" and
	 * getFuncionario returns null.
	 */
	public static MovimentoProduto alteracaoCadastro(
			final LocalDateTime datahora,
			final BigDecimal quantidadeInicial,
			final BigDecimal quantidadeFinal,
			final BigDecimal custoInicial,
			final BigDecimal custoFinal,
			final BigDecimal precoInicial,
			final BigDecimal precoFinal) {
		MovimentoProduto movimento = new MovimentoProduto();
		movimento.alteracaoCadastro = true;
		movimento.datahora = datahora;
		movimento.quantidadeInicialCadastro = quantidadeInicial;
		movimento.quantidadeFinalCadastro = quantidadeFinal;
		movimento.custoInicialCadastro = custoInicial;
		movimento.custoFinalCadastro = custoFinal;
		movimento.precoInicialCadastro = precoInicial;
		movimento.precoFinalCadastro = precoFinal;
		return movimento;
	}
	
	public BigDecimal getLiq () {
		return liq;
	}
	
	public void setLiq (BigDecimal liq) {
		 this.liq=liq;
					}
	
	
	public LocalDateTime getDatahora() {
		return datahora;
	}

	public void setDatahora(LocalDateTime datahora) {
		this.datahora = datahora;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getFuncao() {
		return funcao;
	}

	public void setFuncao(String funcao) {
		this.funcao = funcao;
	}

	public BigDecimal getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(BigDecimal quantidade) {
		this.quantidade = quantidade;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}


	public BigDecimal getPreco() {
		return preco;
	}

	public void setPreco(BigDecimal preco) {
		this.preco = preco;
	}

	public BigDecimal getCustoMedido() {
		return custoMedido;
	}

	public void setCustoMedido(BigDecimal custoMedido) {
		this.custoMedido = custoMedido;
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	/**
	 * Returns the same field as getDatahora.
	 */
	public LocalDateTime getData() {
		return datahora;

	}

	public String getTipo() {

		// This check comes before funcao, so a change row always reads as a registration update,
		// whatever else is set.
		if (alteracaoCadastro) {
			return "ATUALIZAÇÃO DE CADASTRO";
		}

//		ENTRADA
		if ("1".equals(funcao)) {
			// For entries, a note id wins over status. For example, funcao "1" with idNotaFiscal
			// "55" and status 3 gives ENTRADA ESTOQUE.
			if (temTexto(idNotaFiscal)) {
				return "ENTRADA ESTOQUE";
			}
			// A positive status with no note goes through statusPed, so status 6 or anything above
			// 7 still becomes ESTORNO.
			if (status != null && status > 0) {
				return statusPed(status);
			}
			// Otherwise, an obs starting with "PED." is appended, as in "ESTORNO PED.12"; any
			// other obs gives plain ESTORNO.
			return temTexto(obs) && obs.startsWith("PED.") ? "ESTORNO " + obs : "ESTORNO";
		}
		
//		SAIDA
		if ("2".equals(funcao)) {
			// Exits with an order id are labelled by status alone; a null status gives ESTORNO.
			if (temTexto(idPedido)) {
				return statusPed(status);
			}
			// Without an order, an obs that starts with "PED" (no dot needed, unlike entries) gets
			// " EDITADO" appended; any other exit reads BAIXA DEFINITIVA.
			return temTexto(obs) && obs.startsWith("PED") ? obs + " EDITADO" : "BAIXA DEFINITIVA";
		}
		// Any other funcao value is shown as it is, and null becomes empty text.
		return funcao == null ? "" : funcao;
	}

	public String getDocumento() {
		// When both ids are present, the order id takes precedence over the note id.
		if (temTexto(idPedido)) {
            return idPedido;
        }

        return temTexto(idNotaFiscal) ? idNotaFiscal : "";
	}

	/**
	 * Método que retorna o pedido
	 * 
	 * @return o pedido, ou vazio quando nao ha pedido
	 */
	public String getPedido() {
		if (temTexto(idPedido)) {
            return idPedido;
        }
        return "";
	}

	public String getFuncionario() {
		return nome;
	}

	/**
	 * Retorna a movimentacao total atribuida ao registro.
	 *
	 * @return quantidade positiva para entrada, quantidade negativa para saida e
	 * {@code null} quando nao ha movimentacao ou o registro e uma alteracao
	 * cadastral
	 */
	public BigDecimal getQuantidadeMovimento() {
		if (alteracaoCadastro) {
            return null;
        }
		if (quantidade == null) {
            return null;
        }
		// Only funcao "2" negates. Any other value, including null, keeps the stored sign. For
		// example, quantidade 5 with funcao "2" gives -5.
		return "2".equals(funcao) ? quantidade.negate() : quantidade;
	}

	public String getQuantidadeMovimentoFormatada() {
		if (alteracaoCadastro) {
            return formatarTransicao(quantidadeInicialCadastro,
                    quantidadeFinalCadastro, true);
        }
		BigDecimal quantidadeMovimento = getQuantidadeMovimento();
        if (quantidadeMovimento == null) {
            return "";
        }
        // Only positive values get an added "+"; zero and negative values get no added sign.
        String sinal = quantidadeMovimento.signum() > 0 ? "+" : "";
        return sinal + FormatGeral.format3CasasPonto(quantidadeMovimento);
	}

	public BigDecimal getCustoUnitarioMovimento() {
		if (alteracaoCadastro) {
            return null;
        }
		// Unit cost applies only to entries tied to a note. Reversals and exits get null, which
		// the formatted getter shows as "----".
		if (!"1".equals(funcao) || !temTexto(idNotaFiscal)) {
            return null;
        }
		return preco;
	}

	public String getCustoUnitarioMovimentoFormatado() {
		if (alteracaoCadastro) {
            // Change rows show empty text here, while the other formatted columns show
            // transitions.
            return "";
        }
		return formatarDecimalOuTraco(getCustoUnitarioMovimento());
	}

	public BigDecimal getCustoMedioMovimento() {
		if (alteracaoCadastro) {
            return null;
        }
		// Returned for every movement row, whatever its funcao.
		return valor;
	}

	public String getCustoMedioMovimentoFormatado() {
		if (alteracaoCadastro) {
            return formatarTransicao(custoInicialCadastro, custoFinalCadastro, false);
        }
		return formatarDecimalOuTraco(getCustoMedioMovimento());
	}

	public BigDecimal getPrecoUnitarioMovimento() {
		// The sale price applies only to exits tied to an order, and it comes from liq, not from
		// preco.
		if (alteracaoCadastro || !"2".equals(funcao) || !temTexto(idPedido)) {
            return null;
        }
		return liq;
	}

	public String getPrecoUnitarioMovimentoFormatado() {
		if (alteracaoCadastro) {
            return formatarTransicao(precoInicialCadastro, precoFinalCadastro, false);
        }
		return formatarDecimalOuTraco(getPrecoUnitarioMovimento());
	}

	public boolean isAlteracaoCadastro() {
		return alteracaoCadastro;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getObs() {
		return obs;
	}

	public void setObs(String obs) {
		this.obs = obs;
	}
	
	private static boolean temTexto(String texto) {
        return texto != null && !texto.isBlank();
    }

    private static String formatarDecimalOuTraco(BigDecimal valor) {
        // Null becomes "----"; other values go through FormatGeral.format2CasasVirgula.
        return valor == null ? "----" : FormatGeral.format2CasasVirgula(valor);
    }

    private static String formatarTransicao(BigDecimal inicial, BigDecimal fim,
            boolean quantidade) {
        // A null side gives an empty part. For example, a null start and a final value give " > "
        // followed by the formatted final value.
        return formatarTransicaoValor(inicial, quantidade) + " > "
                + formatarTransicaoValor(fim, quantidade);
    }

    private static String formatarTransicaoValor(BigDecimal valor,
            boolean quantidade) {
        if (valor == null) {
            return "";
        }
        // The flag picks format3CasasPonto for quantities and format2CasasVirgula for cost and
        // price values.
        return quantidade
                ? FormatGeral.format3CasasPonto(valor)
                : FormatGeral.format2CasasVirgula(valor);
    }

    private static String statusPed(Integer status) {
        if (status == null) {
            return "ESTORNO";
        }
        // Code 6 has no case, so it falls to the default along with every other unlisted code.
        return switch (status) {
            case 1 -> "ORCAMENTO";
            case 2 -> "PEDIDO ABERTO";
            case 3 -> "PEDIDO FATURADO";
            case 4 -> "PEDIDO FATURADO CANC";
            case 5 -> "ORCAMENTO CANCELADO";
            case 7 -> "PEDIDO ABERTO CANC";
            default -> "ESTORNO";
        };
    }

	public String getIdNotaFiscal() {
		return idNotaFiscal;
	}

	public void setIdNotaFiscal(String idNotaFiscal) {
		this.idNotaFiscal = idNotaFiscal;
	}

	public String getIdPedido() {
		return idPedido;
	}

	public void setIdPedido(String idPedido) {
		this.idPedido = idPedido;
	}
}
