package unnamed;

/**
 * Made by the other portal while it lists a private cloud's apps; none of its members is called,
 * so it holds none.
 */
public class ReportHelper {
}
