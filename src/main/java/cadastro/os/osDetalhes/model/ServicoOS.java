package cadastro.os.osDetalhes.model;

public class ServicoOS {
}
