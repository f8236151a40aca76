/*
 * Carries the supervisor's login and password and the selected employee id from the dialog to the
 * DAO check; a null operadorCx means no employee was chosen.
 */
package operacional.fechamentoSuper.model;

public class ValidacaoFuncionario
{
	private String loginSuper;
	private String senhaSuper;
	private Integer operadorCx;

	public String getLoginSuper()
	{
		return loginSuper;
	}

	public void setLoginSuper( String loginSuper )
	{
		this.loginSuper = loginSuper;
	}

	public String getSenhaSuper()
	{
		return senhaSuper;
	}

	public void setSenhaSuper( String senhaSuper )
	{
		this.senhaSuper = senhaSuper;
	}

	public Integer getOperadorCx()
	{
		return operadorCx;
	}

	public void setOperadorCx( Integer operadorCx )
	{
		this.operadorCx = operadorCx;
	}
}
