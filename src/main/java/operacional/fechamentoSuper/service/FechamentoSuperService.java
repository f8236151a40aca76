/*
 * Passes the dialog's requests straight to FechamentoSuperDao without adding logic, so its results
 * and exceptions are the DAO's own.
 */
package operacional.fechamentoSuper.service;

import java.sql.SQLException;
import java.util.List;

import operacional.fechamentoSuper.dao.FechamentoSuperDao;
import operacional.fechamentoSuper.model.Funcionario;
import operacional.fechamentoSuper.model.ValidacaoFuncionario;

public class FechamentoSuperService
{
	private final FechamentoSuperDao dao;

	public FechamentoSuperService()
	{
		this( new FechamentoSuperDao() );
	}

	/**
	 * Package-private, so code in the same package can supply its own DAO; the public constructor
	 * uses a new default one.
	 */
	FechamentoSuperService( FechamentoSuperDao dao )
	{
		this.dao = dao;
	}

	public List<Funcionario> listarFuncionariosAtivos() throws Exception
	{
		return dao.listarFuncionariosAtivos();
	}

	public int validacaoSePermissaoSeCaixaAberto( ValidacaoFuncionario parametro ) throws SQLException
	{
		return dao.validacaoSePermissaoSeCaixaAberto( parametro );
	}
}
