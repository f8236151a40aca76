/*
 * Employee id and name for the combo; toString shows the name, and a null id marks the placeholder
 * entry.
 */
package operacional.fechamentoSuper.model;

public class Funcionario
{
	private Integer id;
	private String nome;

	@Override
	public String toString()
	{
		return nome;
	}

	public Integer getId()
	{
		return id;
	}

	public String getNome()
	{
		return nome;
	}

	public Funcionario(Integer id, String nome)
	{
		this.id = id;
		this.nome = nome;
	}
}
