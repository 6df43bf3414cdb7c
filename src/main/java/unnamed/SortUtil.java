package unnamed;

/**
 * 排序工具类
 */
public final class SortUtil
{
	/**
	 * Gap sequence 1, 4, 13, 40... (each is 3*g+1); index 0 is never used as a gap, and arrays of
	 * 1093 or more elements use at most gap 364.
	 */
	private static final int[] shellGaps = { 0, 1, 4, 13, 40, 121, 364, 1093 };

	/**
	 * 二分查找
	 *
	 * @param key        查找的关键字
	 * @param sortedList 升序数组
	 * @param startIndex 未使用，总是从索引0开始查找
	 * @param endIndex   结束索引(不含)
	 * @return 关键字所在的索引，没找到返回-1
	 */
	public static int binarySearch( final int key, final int sortedList[], final int startIndex, final int endIndex )
	{
		int low = 0;
		// Search covers indices 0 to endIndex-1; startIndex is ignored, and -1 is returned when
		// the key is absent or endIndex is 0.
		int high = endIndex - 1;
		int mid = 0;
		while ( low <= high )
		{
			mid = ( low + high ) / 2;
			if ( sortedList[mid] < key )
			{
				low = mid + 1;
			}
			else if ( sortedList[mid] > key )
			{
				high = mid - 1;
			}
			else
			{
				return mid;
			}
		}
		return -1;
	}

	/**
	 * 希尔排序，按keys降序排列，list中的元素随之移动
	 *
	 * @param list       随排序移动的数组
	 * @param keys       排序依据的数组
	 * @param startIndex 未使用，总是从索引0开始排序
	 * @param endIndex   结束索引(不含)
	 */
	public static void shellSortPairs( final int[] list, final int[] keys, final int startIndex, final int endIndex )
	{
		int i;
		// Finds the first gap not below endIndex and steps back one, e.g. endIndex 20 stops at 40
		// (index 4) and starts with gap 13.
		for ( i = 1; shellGaps[i] < endIndex; ++i )
		{
		}
		--i;

		// The loop stops at index 0, so the final pass uses gap 1, a plain insertion sort.
		while ( i > 0 )
		{
			final int gap = shellGaps[i];
			int j;
			for ( j = 0 + gap; j < endIndex; ++j )
			{
				final int item = list[j];
				final int key = keys[j];
				int k;
				// A strict comparison keeps equal keys in their original order within each gapped
				// pass, sorting descending.
				for ( k = j - gap; k >= 0 && key > keys[k]; k -= gap )
				{
					list[k + gap] = list[k];
					keys[k + gap] = keys[k];
				}

				list[k + gap] = item;
				keys[k + gap] = key;
			}

			--i;
		}
	}
}
