package sudoku;

/**
 * The root folder of the online catalogue, filled by loadCatalogueAndParents().
 */
class OnlineCatalogue extends OnlineDirectory {
}
