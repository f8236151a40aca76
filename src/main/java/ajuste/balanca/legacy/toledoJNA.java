/*
 * JNA binding declaring native calls that open a port, read a weight and close it.
 */
package ajuste.balanca.legacy;

import com.sun.jna.Library;

public class toledoJNA {

	public interface toledo extends Library {

		int AbrePorta(int Porta, int Velocidade, int Dados, int Handshaking);

		int PegaPeso(int ID, byte[] BufferDePeso, String Parametros);

		int FechaPorta();
	}

}
