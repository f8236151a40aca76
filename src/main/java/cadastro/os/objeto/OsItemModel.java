package cadastro.os.objeto;

public class OsItemModel {
}
