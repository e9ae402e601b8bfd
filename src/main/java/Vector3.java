/**
 * Mutable three-component float vector with package-visible fields and no methods.
 */
public final class Vector3
{
  float x;
  float y;
  float z;
}
