/*
 * Persists a single customization row, fixed at id_configuracao 1, that holds hidden panel ids and
 * hidden field ids as text. carregar reads that row and splits each column through
 * PersonalizacaoCadastroProdutoService.separarIds. salvar joins the id collections back with
 * juntarIds and writes them. Package-private accessors expose both SQL texts.
 */
package cadastro.cadastroProduto.dao;

import cadastro.cadastroProduto.model.PersonalizacaoCadastroProduto;
import cadastro.cadastroProduto.service.PersonalizacaoCadastroProdutoService;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PersonalizacaoCadastroProdutoDao {

	private static final String SQL_CARREGAR = """
			SELECT paineis_ocultos, campos_ocultos
			  FROM public.tbl_cadastro_produto_personalizacao
			 WHERE id_configuracao = 1
			""";

	/**
	 * An upsert keyed on id_configuracao: the first save inserts row 1, and later saves overwrite
	 * both columns and refresh atualizado_em.
	 */
	private static final String SQL_SALVAR = """
			INSERT INTO public.tbl_cadastro_produto_personalizacao
			       (id_configuracao, paineis_ocultos, campos_ocultos, atualizado_em)
			VALUES (1, ?, ?, now())
			ON CONFLICT (id_configuracao) DO UPDATE
			    SET paineis_ocultos = EXCLUDED.paineis_ocultos,
			        campos_ocultos = EXCLUDED.campos_ocultos,
			        atualizado_em = now()
			""";

	public PersonalizacaoCadastroProduto carregar() throws SQLException {
		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(SQL_CARREGAR);
				ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				return new PersonalizacaoCadastroProduto(
						PersonalizacaoCadastroProdutoService.separarIds(rs.getString("paineis_ocultos")),
						PersonalizacaoCadastroProdutoService.separarIds(rs.getString("campos_ocultos")));
			}
		}
		// When row 1 does not exist yet, a default-constructed PersonalizacaoCadastroProduto is
		// returned instead of null.
		return new PersonalizacaoCadastroProduto();
	}

	public void salvar(PersonalizacaoCadastroProduto personalizacao) throws SQLException {
		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(SQL_SALVAR)) {
			ps.setString(1, PersonalizacaoCadastroProdutoService.juntarIds(personalizacao.getPaineisOcultos()));
			ps.setString(2, PersonalizacaoCadastroProdutoService.juntarIds(personalizacao.getCamposOcultos()));
			ps.executeUpdate();
		}
	}

	static String sqlCarregar() {
		return SQL_CARREGAR;
	}

	static String sqlSalvar() {
		return SQL_SALVAR;
	}
}
