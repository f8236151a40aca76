package cadastro.os.CadastroServico.model;

public class ServicoCAD {
}
