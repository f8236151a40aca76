/*
 * Wraps a MultiLojaPermissoesObjeto for display, turning its nullable Boolean flags into
 * slash-joined labels for each area, such as products or clients. Each area getter picks two or
 * three flags and passes them through acao, which keeps a label only when its flag is
 * Boolean.TRUE. It then calls permissoes, which drops the nulls and joins the rest. Only the name,
 * serial, identifier and profile getters check for a null store; the area getters expect one to be
 * present.
 */
package welvivio.ultimate.status.model;

import java.util.ArrayList;
import java.util.List;

public class LojaPermissoesView {

	private final MultiLojaPermissoesObjeto loja;
	private final boolean lojaAtual;

	public LojaPermissoesView(MultiLojaPermissoesObjeto loja, String idSistemaAtual) {
		this.loja = loja;
		// Computed once in the constructor: the store counts as current only when its non-null
		// idSistema equals idSistemaAtual exactly, so a null idSistemaAtual never matches.
		this.lojaAtual = loja != null && loja.getIdSistema() != null && loja.getIdSistema().equals(idSistemaAtual);
	}

	public String getLoja() {
		// A null or blank name falls back to a fixed label; any other name has its surrounding
		// spaces trimmed.
		return loja == null || loja.getNome() == null || loja.getNome().isBlank() ? "Loja sem nome"
				: loja.getNome().trim();
	}

	public String getSerial() {
		return loja == null || loja.getSerialLoja() == null ? "-" : String.valueOf(loja.getSerialLoja());
	}

	public String getIdentificador() {
		return loja == null || loja.getIdSistema() == null ? "-" : loja.getIdSistema();
	}

	/**
	 * Builds the profile from up to two tags: a current store that is also principal gives "Esta
	 * loja / Principal", and a store with neither gives "Loja".
	 */
	public String getPerfil() {
		List<String> perfis = new ArrayList<>();
		if (lojaAtual) {
			perfis.add("Esta loja");
		}
		if (loja != null && Boolean.TRUE.equals(loja.getPrincipal())) {
			perfis.add("Principal");
		}
		return perfis.isEmpty() ? "Loja" : String.join(" / ", perfis);
	}

	public String getGeral() {
		return permissoes(
				acao(loja.getPodeCriar(), "Criar"),
				acao(loja.getPodeReceber(), "Receber"),
				acao(loja.getPodeAtualizar(), "Atualizar"));
	}

	public String getProdutos() {
		return receberEnvioAtualizacao(loja.getProdutoGet(), loja.getProdutoPost(), loja.getProdutoPut());
	}

	public String getPedidos() {
		return consultaEnvio(loja.getPedidoGet(), loja.getPedidoPost());
	}

	public String getTransferencias() {
		return receberEnvio(loja.getTransfPedidoGet(), loja.getTransfPedidoPost());
	}

	public String getCaixa() {
		return consultaEnvio(loja.getFechamentoCaixaGet(), loja.getFechamentoCaixaPost());
	}

	public String getObdeVia() {
		return consultaEnvio(loja.getObdeViaGet(), loja.getObdeViaPost());
	}

	public String getInventario() {
		return consultaEnvio(loja.getInventarioGet(), loja.getInventarioPost());
	}

	public String getClientes() {
		return crud(loja.getClienteGet(), loja.getClientePost(), loja.getClientePut());
	}

	public String getFornecedores() {
		return crud(loja.getFornecedorGet(), loja.getFornecedorPost(), loja.getFornecedorPut());
	}

	public MultiLojaPermissoesObjeto getPermissoes() {
		return loja;
	}

	private String crud(Boolean consultar, Boolean enviar, Boolean atualizar) {
		return permissoes(
				acao(consultar, "Consultar"),
				acao(enviar, "Enviar"),
				acao(atualizar, "Atualizar"));
	}

	private String consultaEnvio(Boolean consultar, Boolean enviar) {
		return permissoes(acao(consultar, "Consultar"), acao(enviar, "Enviar"));
	}

	private String receberEnvio(Boolean receber, Boolean enviar) {
		return permissoes(acao(receber, "Receber"), acao(enviar, "Enviar"));
	}

	private String receberEnvioAtualizacao(Boolean receber, Boolean enviar, Boolean atualizar) {
		return permissoes(
				acao(receber, "Receber"),
				acao(enviar, "Enviar"),
				acao(atualizar, "Atualizar"));
	}

	/**
	 * Null and FALSE both yield null, so an unset flag reads the same as a denied one.
	 */
	private String acao(Boolean permitido, String nome) {
		return Boolean.TRUE.equals(permitido) ? nome : null;
	}

	/**
	 * Keeps the argument order and skips nulls: ("Consultar", null, "Atualizar") becomes
	 * "Consultar / Atualizar", and all nulls give "Sem acesso".
	 */
	private String permissoes(String... permissoes) {
		List<String> permitidas = new ArrayList<>();
		for (String permissao : permissoes) {
			if (permissao != null) {
				permitidas.add(permissao);
			}
		}
		return permitidas.isEmpty() ? "Sem acesso" : String.join(" / ", permitidas);
	}
}
