package lorlanex;

import core.permissao.Modulos;

public class ModuloLORLANEX {
	
	/**
	 * Throws when the LORLANEX module is disabled; callers abort.
	 */
	public static void checarDisponibilidadeFuncao()throws Exception{
		
		boolean bolVerificar = Modulos.isLORLANEX();
		if (bolVerificar==false) {
			
			throw new Exception("Função indisponível.\nPara acessá-la, habilite o módulo LORLANEX.");
			
		}
		
	}

}
