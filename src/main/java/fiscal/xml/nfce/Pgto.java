/*
 * Collects MP entries in call order, and XStream writes them directly under Pgto with no wrapping
 * list element.
 */
package fiscal.xml.nfce;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

public class Pgto {

	@XStreamImplicit
	private List<MP> MP = new ArrayList<>();

	public void addMP(MP MP) {

		this.MP.add(MP);

	}

}
