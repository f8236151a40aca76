/*
 * Runs the JDBC queries behind the supervisor cash-closing dialog. It lists active employees for
 * the combo and checks one validation request in a fixed order. Each public method opens its own
 * connection from ConexaoBD in try-with-resources. Failures reach the caller as SQLException whose
 * message is shown to the user as is.
 */
package operacional.fechamentoSuper.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import operacional.fechamentoSuper.model.Funcionario;
import operacional.fechamentoSuper.model.ValidacaoFuncionario;

public class FechamentoSuperDao
{
	static String sqlListarFuncionariosAtivos()
	{
		return "SELECT id_funcionario, nome FROM tbl_funcionario WHERE status = 1 ORDER BY nome";
	}

	static String sqlBuscarSupervisor()
	{
		return "select * from tbl_funcionario where login = ? and senha = ? ";
	}

	static String sqlBuscarCaixaAberto()
	{
		return "select * from tbl_fluxocx where id_funcionario = ? and status = 2";
	}

	/**
	 * Permission holds only when the twelfth character (index 11) is "1"; a null string, or one of
	 * 11 characters or fewer, means no permission.
	 */
	static boolean temPermissaoSupervisor( String permissao )
	{
		return permissao != null
			&& permissao.length() > 11
			&& permissao.substring( 11, 12 ).equals( "1" );
	}

	static void validarOperadorSelecionado( Integer operadorCx ) throws SQLException
	{
		if ( operadorCx == null ) {
			throw new SQLException( "Selecione qual o funcionário que você \ndeseja fechar o caixa" );
		}
	}

	public List<Funcionario> listarFuncionariosAtivos() throws Exception
	{
		List<Funcionario> lista = new ArrayList<>();

		try ( Connection cx = new ConexaoBD().conexao_2 )
		{
			PreparedStatement ps = cx.prepareStatement( sqlListarFuncionariosAtivos() );

			ResultSet rs = ps.executeQuery();

			// The placeholder with a null id is always added first, even when no rows come back,
			// so the combo starts on it and validarOperadorSelecionado rejects it if left
			// selected.
			lista.add( new Funcionario( null, "Selecione o funcionário" ) );

			while ( rs.next() ) {
				lista.add( new Funcionario( rs.getInt( "id_funcionario" ), rs.getString( "nome" ) ) );
			}
		}

		return lista;
	}

	public int validacaoSePermissaoSeCaixaAberto( ValidacaoFuncionario parametro ) throws SQLException
	{
		try ( Connection cx = new ConexaoBD().conexao_2 )
		{
			PreparedStatement ps = cx.prepareStatement( sqlBuscarSupervisor() );
			ps.setString( 1, parametro.getLoginSuper() );
			ps.setString( 2, parametro.getSenhaSuper() );

			ResultSet rs = ps.executeQuery();

			// The order of checks sets which message the user sees: a bad login comes before a
			// missing permission, which comes before an unselected employee or a closed register.
			if ( !rs.next() ) {
				throw new SQLException( "Login ou a senha não confere" );
			}

			// The supervisor's id is read here and returned only if every later check passes.
			int idSupervisor = rs.getInt( "id_funcionario" );

			if ( !temPermissaoSupervisor( rs.getString( "permissao" ) ) ) {
				throw new SQLException( "Usuário sem permissão supervisor" );
			}

			validarOperadorSelecionado( parametro.getOperadorCx() );

			ps = cx.prepareStatement( sqlBuscarCaixaAberto() );
			ps.setInt( 1, parametro.getOperadorCx() );
			rs = ps.executeQuery();

			if ( !rs.next() ) {
				throw new SQLException( "Funcionário selecionado está com o caixa fechado" );
			}

			return idSupervisor;
		}
	}
}
