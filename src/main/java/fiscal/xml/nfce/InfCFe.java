/*
 * Holds the content of one nfce document: a version string, single Ide, Emit, Dest, Entrega,
 * Total, Pgto and InfAdic parts, and an ordered list of Det items. Each add call replaces its
 * single part, while items pile up in the order they are added.
 */
package fiscal.xml.nfce;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

public class InfCFe {

	/**
	 * XStream writes this value as a versaoDadosEnt attribute on the element instead of as a child
	 * element.
	 */
	@XStreamAlias("versaoDadosEnt")
	@XStreamAsAttribute
	private java.lang.String versaoDadosEnt;

	private Ide ide;

	private Emit emit;

	private Dest dest;

	private Entrega entrega;

	/**
	 * As an implicit collection, each Det is written straight under this element with no list
	 * wrapper. The list starts empty.
	 */
	@XStreamImplicit
	private List<Det> det = new ArrayList<>();

	private Total total;

	private Pgto pgto;

	private InfAdic infAdic;

	public void addIde(Ide ide) {

		this.ide = ide;

	}

	public void addEmit(Emit emit) {

		this.emit = emit;

	}

	public void addDest(Dest dest) {

		this.dest = dest;

	}

	public void addEntrega(Entrega entrega) {

		this.entrega = entrega;

	}

	/**
	 * This overload is chosen by its Det argument and appends rather than replaces, so duplicates
	 * are kept.
	 */
	public void addIde(Det det) {

		this.det.add(det);

	}

	public void addTotal(Total total) {

		this.total = total;

	}

	public void addPgto(Pgto pgto) {

		this.pgto = pgto;

	}

	public void addinfAdic(InfAdic infAdic) {

		this.infAdic = infAdic;

	}

	public String getVersaoDadosEnt() {
		return versaoDadosEnt;
	}

	public void setVersaoDadosEnt(String versaoDadosEnt) {
		this.versaoDadosEnt = versaoDadosEnt;
	}

}
