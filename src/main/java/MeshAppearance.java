/*
 * Plain holder grouping an M3G mesh with its appearance and material, all null until assigned.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;

final class MeshAppearance
{
  public Mesh mesh = null;
  public Appearance appearance = null;
  public Material material = null;
  
  public MeshAppearance() {}
}
